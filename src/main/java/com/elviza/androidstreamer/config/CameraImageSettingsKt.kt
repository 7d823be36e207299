package com.elviza.androidstreamer.config
