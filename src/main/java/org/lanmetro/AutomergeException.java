package org.lanmetro;

/**
 * Unchecked, so callers need not declare or catch it.
 */
class AutomergeException extends RuntimeException {
    public AutomergeException(String cause) {
        super(cause);
    }
}
