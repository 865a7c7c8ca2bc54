package com.lordara.lordara.ui.active;

/**
 * The meeting-place screen AddActiveSetActivity starts for a result: picks a city and an address
 * and returns cid, city, address and position, as AddActiveSetPlaceActivity does.
 */
public class ActiveSetSearchAddressActivity extends AddActiveSetPlaceActivity {
}
