package com.evvania.kaltura.kmsapplication.activities;

/**
 * The entry editing screen. The player only asks whether it is the current screen, to keep its
 * controls shown there.
 */
public class EditEntryActivity extends KMSActivity {
}
