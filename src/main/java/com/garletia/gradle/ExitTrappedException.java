package com.garletia.gradle;

/**
 * Simple class that declares the exception we use during the System.exit trapping.
 *
 */
class ExitTrappedException extends SecurityException {
    final int status;

    ExitTrappedException(int status) {
        this.status = status;
    }
}
