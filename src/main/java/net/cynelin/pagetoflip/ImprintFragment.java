/*
 * Adds nothing of its own; all its content and behaviour come from WebViewFragment.
 */
package net.cynelin.pagetoflip;

import net.cynelin.pagetoflip.layout.WebViewFragment;

public class ImprintFragment extends WebViewFragment {
}
