/*
 * Declares an empty package-private class with no members.
 */
package com.inet.shared.utils;

import com.inet.annotations.InternalApi;

@InternalApi
class ColorUtilities {
}
