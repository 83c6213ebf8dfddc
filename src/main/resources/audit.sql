-- Tables written by the database writer actors of Audit.initializeWithDatabase.
CREATE TABLE audit (
    unique_id VARCHAR(255),
    event_type VARCHAR(255),
    event_when DATE,
    description VARCHAR(4000)
);

CREATE TABLE audit_errors (
    reason VARCHAR(4000),
    message VARCHAR(4000),
    event_when DATE
);

CREATE TABLE audit_dead_letters (
    sender_name VARCHAR(255),
    receiver_name VARCHAR(255),
    message VARCHAR(4000)
);
