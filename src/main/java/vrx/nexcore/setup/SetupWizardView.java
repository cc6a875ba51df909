/*
 * The five wizard pages, in the order the Next buttons visit them.
 */
package vrx.nexcore.setup;

public enum SetupWizardView { PRESET, MODULES, ECONOMY, INTEGRATIONS, REVIEW }
