#!/bin/sh
# Stand-in for JMeter's bin/jmeter-n-r.cmd (a non-GUI run of one test plan: PLAN.jtl results, PLAN.log),
# as the jmeter_sql launcher calls it: jmeter-n-r.cmd PLAN.jmx. Debian's jmeter 2.13 loads no test plan here
# (its XStream refuses the plan's classes) and has no JDBC sampler. Runs each JDBC sampler query of PLAN,
# threads x loops times, with the mariadb client on the MySQL/MariaDB server of the plan's dbUrl, and writes
# PLAN.jtl in JMeter's XML result format (rm="OK" or the error) and PLAN.log beside PLAN.
base=${1%.jmx}
plan=$(tr '\n\r' '  ' < "$1")
prop() { printf '%s' "$plan" | grep -o "<stringProp name=\"$1\">[^<]*" | sed 's/^[^>]*>//'; }
url=$(prop dbUrl); server=${url#jdbc:*://}; db=${server#*/}; server=${server%%/*}
user=$(prop username); pw=$(prop password); users=$(prop ThreadGroup.num_threads); loops=$(prop LoopController.loops)
queries=$(prop query)
{ echo '<?xml version="1.0" encoding="UTF-8"?>'; echo '<testResults version="1.2">'; } > "$base.jtl"
echo "running $1 on $server/$db: $users users x $loops loops" > "$base.log"
u=1; while [ "$u" -le "$users" ]; do l=1; while [ "$l" -le "$loops" ]; do
  i=0; printf '%s\n' "$queries" | while IFS= read -r q; do
    [ -n "$q" ] || continue
    start=$(date +%s%3N)
    if out=$(mariadb -h "${server%:*}" -P "${server##*:}" -u "$user" ${pw:+"--password=$pw"} "$db" -e "$q" 2>&1)
    then s=true rc=200 rm=OK
    else s=false rc=$(printf '%s' "$out" | sed -n 's/^ERROR \([0-9]*\).*/\1/p' | head -1)
      rm=$(printf '%s' "$out" | grep '^ERROR' | head -1 | sed 's/&/\&amp;/g; s/"/\&quot;/g; s/</\&lt;/g'); echo "$rm" >> "$base.log"
    fi
    t=$(( $(date +%s%3N) - start ))
    echo "<sample t=\"$t\" lt=\"$t\" ts=\"$start\" s=\"$s\" lb=\"SQL Query $i\" rc=\"$rc\" rm=\"$rm\" tn=\"DB Users 1-$u\" dt=\"text\" by=\"0\"/>" >> "$base.jtl"
    i=$((i + 1))
  done
l=$((l + 1)); done; u=$((u + 1)); done
echo '</testResults>' >> "$base.jtl"
