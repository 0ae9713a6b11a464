/*
 * Shows one episode at a time from an array on a map layer and steps to its neighbours.
 * setEpisodes sets the array and both indices under the lock and starts a worker for that
 * episode's key. startLoad sets a pending index, either committing it at once or after the base
 * layer's load. requestRedraw is called directly or from updateZoom while an index is pending. It
 * makes that index current, refreshes title and subtitle and computes the heading and arrow angles
 * that paintOverlay draws.
 */
package unnamed;

public final class EpisodeNavigator extends MapLayer {
	private SessionCore[] episodes;
	private int currentIndex;
	/**
	 * Index waiting to become current, or -1 when none is, which tells updateZoom whether to
	 * commit.
	 */
	private int pendingIndex;
	private String currentTitle;
	private String currentUrl;
	private int arrowAngle;
	private boolean hasArrow;

	public final void updateZoom(SharedObject answer, boolean other) {
		if (this.pendingIndex != -1) {
			this.requestRedraw();
		}
	}

	public final String getTitle() {
		return this.currentTitle;
	}

	public final String getSubtitle() {
		return this.interactive ? null : this.currentUrl;
	}

	public final boolean startLoad(boolean forward) {
		synchronized (this.lock) {
			SessionCore neighbor = this.getNeighbor(forward);
			// A neighbour without a key is refused with an error and leaves both indices
			// unchanged.
			if (neighbor != null && !neighbor.hasKey()) {
				this.listener.showError(Platform.getString(428));
				return false;
			}

			boolean result = true;
			int targetIndex = this.currentIndex + (!forward ? -1 : 1);
			// If the map already holds the neighbour's key, the move commits at once; otherwise
			// the pending index is set only when the base load starts, and a later updateZoom
			// commits it.
			if (!this.tileMap.stateKey.equals(this.getAdjacentName(forward))) {
				result = super.startLoad(forward);
				if (result) {
					this.pendingIndex = targetIndex;
				}
			} else {
				this.pendingIndex = targetIndex;
				this.requestRedraw();
			}

			return result;
		}
	}

	public final void setEpisodes(int index, SessionCore[] set) {
		SessionCore episode = set[index];
		synchronized (this.lock) {
			this.currentIndex = index;
			this.pendingIndex = index;
			this.episodes = set;
			this.startWorker(new SharedObject(this, episode.key));
		}

	}

	private void requestRedraw() {
		this.currentIndex = this.pendingIndex;
		this.pendingIndex = -1;
		SessionCore episode = this.episodes[this.currentIndex];
		this.currentTitle = StringUtil.normalizeFlags(StringUtil.normalize(episode.hostName), true, true, false);
		this.currentUrl = episode.label;
		Bytes headingFrom = null;
		Bytes headingTo = null;
		Bytes arrowFrom = null;
		Bytes arrowTo = null;
		SessionCore current = this.episodes[this.currentIndex];
		// Picks two point pairs from whichever codes exist. With only one code present, no angle
		// is computed and the arrow is hidden.
		if (current.previousPoint == null) {
			if (current.nextPoint == null) {
				this.hasArrow = false;
				this.heading = 0;
				return;
			}

			headingFrom = current.point;
			headingTo = current.nextPoint;
			arrowFrom = current.point;
			arrowTo = current.nextPoint;
			this.hasArrow = true;
		} else if (current.nextPoint == null) {
			headingFrom = current.previousPoint;
			headingTo = current.point;
			arrowFrom = current.previousPoint;
			arrowTo = current.point;
			this.hasArrow = false;
		} else {
			headingFrom = current.previousPoint;
			headingTo = current.point;
			arrowFrom = current.point;
			arrowTo = current.nextPoint;
			this.hasArrow = true;
		}

		this.heading = computeAngle(headingFrom, headingTo);
		this.arrowAngle = computeAngle(arrowFrom, arrowTo);
	}

	private SessionCore getNeighbor(boolean forward) {
		int index = !forward ? this.currentIndex - 1 : this.currentIndex + 1;
		return index >= 0 && index < this.episodes.length ? this.episodes[index] : null;
	}

	public final String getAdjacentName(boolean forward) {
		SessionCore neighbor = this.getNeighbor(forward);
		return neighbor != null && neighbor.hasKey() ? neighbor.key : null;
	}

	public final void paintOverlay(CanvasPainter painter, int originx, int originy, int width, int height, boolean rotate, int rotation, boolean enabled) {
		if (this.tileMap != null && this.hasArrow) {
			int centerX = originx + width / 2;
			// Five sixths of the way down: a height of 120 puts the arrow 100 below originy.
			int centerY = originy + (height - height / 6);
			// Masked to 16 bits so a negative difference wraps: 100 minus 300 gives -200, which
			// becomes 65336.
			int angle = this.arrowAngle - rotation & '\uffff';

			CharUtil charUtil = CharUtil.getDefault();
			int direction = Rasterizer.coverageIndex(angle);
			charUtil.drawArrow(painter, centerX, centerY, direction, rotate);
		}
	}

	public final boolean isReadOnly() {
		return true;
	}

	private static int computeAngle(Bytes from, Bytes to) {
		int deltaX = to.latitude - from.latitude;
		int deltaY = to.longitude - from.longitude;
		return Rasterizer.atan2Fixed(deltaY, deltaX);
	}

	public EpisodeNavigator(MapCallback callback, int firstStage) {
		super(callback, firstStage);
		this.hasArrow = false;
	}
}
