/*
 * Layout kinds that MessageDesign maps to the header, entry, pagination or standard template.
 */
package vrx.nexcore.service.message;

public enum MessageComponent {
    STANDARD,
    HEADER,
    ENTRY,
    PAGINATION
}
