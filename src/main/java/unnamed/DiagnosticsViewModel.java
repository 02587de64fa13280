/*
 * Holds what the diagnostics screen shows and where its two actions lead. The log path is fixed
 * from the config when the model is built. The switch, labels, apply visibility and routes are set
 * afterwards by whoever prepares the screen. The switch starts false and changes only through
 * setDiagnosticsEnabled.
 */
package unnamed;

import com.melreno.marja.client.models.Config;

/**
 * Model of the diagnostics screen: the log switch, the log path and the two routes out.
 */
public final class DiagnosticsViewModel {

	final String logPath;
	private boolean diagnosticsEnabled;
	boolean showApply;
	String okLabel;
	RouteRequest okScreen;
	String applyLabel;
	RouteRequest applyScreen;

	public DiagnosticsViewModel(Config config) {
		this.logPath = config.getDiagnosticsLogPath();
	}

	public final boolean isDiagnosticsEnabled() {
		return diagnosticsEnabled;
	}

	public final void setDiagnosticsEnabled(boolean enabled) {
		this.diagnosticsEnabled = enabled;
	}

	public final void setShowApply(boolean showApply) {
		this.showApply = showApply;
	}

	public final void setOkLabel(String okLabel) {
		this.okLabel = okLabel;
	}

	public final void setOkScreen(RouteRequest okScreen) {
		this.okScreen = okScreen;
	}

	public final void setApplyLabel(String applyLabel) {
		this.applyLabel = applyLabel;
	}

	public final void setApplyScreen(RouteRequest applyScreen) {
		this.applyScreen = applyScreen;
	}
}
