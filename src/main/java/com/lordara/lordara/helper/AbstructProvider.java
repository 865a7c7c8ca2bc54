/*
 * Contract for providers that hand back a list of any element type.
 */
package com.lordara.lordara.helper;

import java.util.List;

public interface AbstructProvider {
    public List<?> getList();
}
