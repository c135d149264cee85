package com.calravel.model

/** Whether what the listener is in now is for children (a kids' show), set by the screen that shows it. */
class ChildSecurity {
    var isEnabled: Boolean = false
        private set

    /**
     * Changing the flag only goes through here; it starts false.
     */
    fun check(enable: Boolean) {
        isEnabled = enable
    }
}
