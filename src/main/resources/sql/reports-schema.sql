-- Reports database of the services middleware (MariaDB / MySQL). Safe to run again (IF NOT EXISTS).
-- Applied by src/main/scripts/db-setup.sh to the reports database.

-- Metrics events (com.wellato.metrics.MessageProcessing): one row per event JSON taken from the
-- in-memory metrics queue, with its request id ("rid") and the time it was stored.
CREATE TABLE IF NOT EXISTS server_metrics_events (
  id         BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
  request_id VARCHAR(255),
  event_time TIMESTAMP(3) NULL,
  payload    LONGTEXT,
  KEY server_metrics_events_time (event_time)
);
