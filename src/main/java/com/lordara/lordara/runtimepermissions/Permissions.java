/*
 * Three outcomes a permission lookup can take: granted, denied or not found.
 */
package com.lordara.lordara.runtimepermissions;

enum Permissions {
    GRANTED, DENIED, NOT_FOUND
}
