/*
 * The states run in load, expand and save order, each followed by its own outcomes. Since they are
 * stored by name, renaming a constant breaks its match with a stored name.
 */
package com.evsarix.fullalbummeriambelina;

/**
 * The playlist manager's status, stored by name in its shared preferences.
 */
enum LoadStatus {
   UNKNOWN,
   LOADING,
   FRESH,
   STALE,
   NOT_FOUND,
   ERROR_LOADING,
   CANCELLED_LOADING,
   EXPANDING,
   EXPANDED,
   ERROR_EXPANDING,
   CANCELLED_EXPANDING,
   SAVING,
   SAVED,
   ERROR_SAVING
}
