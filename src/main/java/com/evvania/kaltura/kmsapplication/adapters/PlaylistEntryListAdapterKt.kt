package com.evvania.kaltura.kmsapplication.adapters
