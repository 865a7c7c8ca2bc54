package com.lordara.lordara.ui.active;

/**
 * Declares no members and extends no Android class.
 */
public class ActiveSetSearchAddressActivity {
}
