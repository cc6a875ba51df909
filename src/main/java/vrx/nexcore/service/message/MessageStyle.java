/*
 * Message tones that pick the icon, the color and the body recoloring in MessageDesign.
 */
package vrx.nexcore.service.message;

public enum MessageStyle {
    SUCCESS,
    ERROR,
    WARNING,
    INFO
}
