#!/usr/bin/env bash
# Redmine from Debian's packages (redmine, SQLite, thin) on 127.0.0.1:${REDMINE_PORT:-3010} with the REST API on:
# user alice / alice-secret (administrator), project "Demo" with two issues. Idempotent: installs, seeds and starts
# only what is missing. Then run the tests with REDMINE_URL=http://127.0.0.1:3010 (TrackerConnectorsTest).
set -euo pipefail
port=${REDMINE_PORT:-3010}

if ! dpkg -s redmine redmine-sqlite thin curl >/dev/null 2>&1; then
  debconf-set-selections <<'PRESEED'
redmine redmine/instances/default/dbconfig-install boolean true
redmine redmine/instances/default/database-type select sqlite3
redmine redmine/instances/default/db/basepath string /var/lib/dbconfig-common/sqlite3/redmine/instances/default
redmine redmine/instances/default/db/dbname string redmine_default
PRESEED
  apt-get update
  DEBIAN_FRONTEND=noninteractive apt-get install -y --no-install-recommends redmine redmine-sqlite thin curl
fi

cd /usr/share/redmine
export RAILS_ENV=production
ruby bin/rails runner '
Setting.rest_api_enabled = "1"
user = User.find_by_login("alice") || User.new(firstname: "Alice", lastname: "Tester", mail: "alice@example.com")
user.login = "alice"; user.admin = true; user.password = user.password_confirmation = "alice-secret"; user.must_change_passwd = false
user.save!
project = Project.find_by_identifier("demo") || Project.create!(name: "Demo", identifier: "demo", is_public: true)
project.trackers = Tracker.all if project.trackers.empty?
project.save!
[["Login fails", "The login page answers an error."], ["Report is empty", "The weekly report has no rows."]].each do |subject, description|
  project.issues.find_by_subject(subject) || Issue.create!(project: project, tracker: project.trackers.first, author: user, subject: subject,
    description: description, priority: IssuePriority.default || IssuePriority.first)
end'

if ! curl -sf -u alice:alice-secret "http://127.0.0.1:$port/projects.json" >/dev/null; then
  setsid ruby bin/rails server -u thin -b 127.0.0.1 -p "$port" -P /tmp/redmine-$port.pid >/tmp/redmine-$port.log 2>&1 < /dev/null &
  for i in $(seq 1 60); do
    curl -sf -u alice:alice-secret "http://127.0.0.1:$port/projects.json" >/dev/null && break
    sleep 1
  done
fi
curl -sf -u alice:alice-secret "http://127.0.0.1:$port/projects/demo/issues.json" >/dev/null
echo "Redmine: http://127.0.0.1:$port (pid file /tmp/redmine-$port.pid, log /tmp/redmine-$port.log)"
