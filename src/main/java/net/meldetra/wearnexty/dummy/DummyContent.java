package net.meldetra.wearnexty.dummy;

/**
 * Placeholder content; NextyWearChatFragment only declares a field of its item type.
 */
public class DummyContent {
    /**
     * Has no fields or methods, so an instance carries no data.
     */
    public static class DummyItem {
    }
}
