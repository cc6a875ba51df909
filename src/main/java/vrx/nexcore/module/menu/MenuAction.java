/*
 * Pairs a menu action type with its trimmed text argument.
 */
package vrx.nexcore.module.menu;

public record MenuAction(MenuActionType type, String value) {
}
