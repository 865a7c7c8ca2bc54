package com.lordara.lordara.ui.active;

/**
 * Text editor for the cancel and other-info sections of a new activity. It takes and returns the
 * same "title" and "value" extras as ActiveDesEditActivity.
 */
public class ActiveEditActivity extends ActiveDesEditActivity {
}
