package net.cynelin.pagetoflip;

/**
 * Thrown when a PDF can not be read because it is protected by a password.
 */
public class PasswordException extends Exception {
    /**
     * Exceptions are Serializable; ImportErrorDialogFragment reads this one back from an Intent
     * extra.
     */
    private static final long serialVersionUID = 1L;

    public PasswordException(String message) {
        super(message);
    }
}
