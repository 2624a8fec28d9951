CREATE TABLE history_items_backup AS SELECT * FROM history_items;
