package com.quatabex.webserver
