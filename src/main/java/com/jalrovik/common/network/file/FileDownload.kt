package com.jalrovik.common.network.file
