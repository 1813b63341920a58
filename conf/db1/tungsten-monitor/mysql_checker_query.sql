show slave status
