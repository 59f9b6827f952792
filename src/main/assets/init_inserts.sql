DELETE FROM UpdateLog WHERE 0
    -- No rows to seed: places come from the place form (FormIplaceActivity) and everything else
    -- from the server of the place. DBHelper runs this file after create.sql and would log an error for
    -- an empty one, so it holds this statement, which changes nothing.
;
