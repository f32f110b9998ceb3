package com.jalrovik.ble.helper.util
