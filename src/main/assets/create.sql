CREATE TABLE Server (
    -- Local database at version 9, built by DBHelper.createDB, which cuts this file at every
    -- semicolon: no comment or text may hold one. One row per place, REPLACEd on its uuid.
    uuid TEXT NOT NULL PRIMARY KEY,
    login TEXT,
    pass TEXT,
    server TEXT,
    ip_externa TEXT,
    name TEXT,
    -- the text 'true' or 'false' (getServers calls equals on it)
    selected TEXT DEFAULT 'false',
    posicion INTEGER,
    idUser INTEGER,
    lang INTEGER,
    load INTEGER,
    keepBackground BOOLEAN DEFAULT 0
);
CREATE TABLE Section (
    idSection INTEGER NOT NULL,
    name TEXT,
    icon TEXT,
    -- a parent id, or the text 'null' for the root section
    parentSection VARCHAR,
    uuid_fk TEXT NOT NULL,
    PRIMARY KEY (idSection, uuid_fk)
);
CREATE TABLE SectionType (
    idSection_fk INTEGER NOT NULL,
    idType_fk INTEGER NOT NULL,
    uuid_fk TEXT NOT NULL,
    PRIMARY KEY (idSection_fk, idType_fk, uuid_fk)
);
CREATE TABLE Gadget (
    idGadget INTEGER NOT NULL,
    type INTEGER,
    name TEXT,
    nameSection TEXT,
    confirm INTEGER,
    activeIcon TEXT,
    deactiveIcon TEXT,
    wait INTEGER,
    literal TEXT,
    fav BOOLEAN DEFAULT 0,
    decimalsFormat VARCHAR,
    uuid_fk TEXT NOT NULL,
    PRIMARY KEY (idGadget, uuid_fk)
);
CREATE TABLE ElementGadget (
    -- same columns, order and key as DBHelper.onUpgrade step 9
    idElement VARCHAR(45,0) NOT NULL,
    idGadget_fk INTEGER NOT NULL,
    "order" INTEGER,
    value VARCHAR,
    updated DATETIME,
    status INTEGER DEFAULT 1,
    lastStatusChange VARCHAR,
    uuid_fk TEXT NOT NULL,
    PRIMARY KEY (idElement, idGadget_fk, uuid_fk)
);
CREATE TABLE SectionGadget (
    idSection_fk INTEGER NOT NULL,
    idGadget_fk INTEGER NOT NULL,
    uuid_fk TEXT NOT NULL,
    PRIMARY KEY (idSection_fk, idGadget_fk, uuid_fk)
);
CREATE TABLE Rule (
    idRule INTEGER NOT NULL,
    name TEXT,
    uuid_fk TEXT NOT NULL,
    PRIMARY KEY (idRule, uuid_fk)
);
CREATE TABLE RuleGadget (
    idRule_fk INTEGER NOT NULL,
    idGadget_fk INTEGER NOT NULL,
    "order" INTEGER,
    uuid_fk TEXT NOT NULL,
    PRIMARY KEY (idRule_fk, idGadget_fk, uuid_fk)
);
CREATE TABLE Camera (
    idCamera INTEGER NOT NULL,
    name TEXT,
    type INTEGER,
    url TEXT,
    uuid_fk TEXT NOT NULL,
    PRIMARY KEY (idCamera, uuid_fk)
);
CREATE TABLE Task (
    idTask INTEGER NOT NULL,
    name TEXT,
    activated INTEGER,
    uuid_fk TEXT NOT NULL,
    PRIMARY KEY (idTask, uuid_fk)
);
CREATE TABLE TaskTrigger (
    idTaskTrigger INTEGER,
    idTask_fk INTEGER NOT NULL,
    cronExpression TEXT,
    translated TEXT,
    uuid_fk TEXT NOT NULL
);
CREATE TABLE TaskRules (
    idTask_fk INTEGER NOT NULL,
    idRule_fk INTEGER NOT NULL,
    "order" INTEGER,
    concurrent INTEGER,
    uuid_fk TEXT NOT NULL
);
CREATE TABLE SectionTask (
    idTask_fk INTEGER NOT NULL,
    idSection_fk INTEGER NOT NULL,
    showTaskManager INTEGER,
    uuid_fk TEXT NOT NULL,
    PRIMARY KEY (idTask_fk, idSection_fk, uuid_fk)
);
CREATE TABLE UpdateLog (
    idElement VARCHAR,
    valor VARCHAR,
    -- 'yyyy-MM-dd HH:mm:ss', compared as text by deleteDataPlaces
    date VARCHAR,
    uuid_fk TEXT NOT NULL
);
CREATE TABLE NotificationLog (
    idNotification INTEGER NOT NULL,
    title TEXT,
    description TEXT,
    received DATETIME,
    level INTEGER,
    read INTEGER,
    visible INTEGER,
    uuid_fk TEXT NOT NULL,
    idUser_fk INTEGER,
    screenShots VARCHAR,
    PRIMARY KEY (idNotification, uuid_fk)
);
