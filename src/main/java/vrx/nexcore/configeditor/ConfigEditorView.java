/*
 * Lists the screens the editor can show; each holder carries one.
 */
package vrx.nexcore.configeditor;

enum ConfigEditorView {

    HOME,
    MODULES,
    HOMES,
    RTP,
    ECONOMY,
    BANKING,
    TELEPORTATION,
    REVIEW
}
