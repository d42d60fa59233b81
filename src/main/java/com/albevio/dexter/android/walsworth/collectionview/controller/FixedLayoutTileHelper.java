package com.albevio.dexter.android.walsworth.collectionview.controller;

import com.albevio.dexter.android.walsworth.model.Tile;

/**
 * Helper class that keeps track of the load state of a tile.
 */
public class FixedLayoutTileHelper {

	public enum TileLoadState {
		NONE,
		TILE_ASSETS_AND_OVERLAYS
	}

	public final Tile tile;

	/**
	 * Each helper starts as NONE until a caller sets another state.
	 */
	private TileLoadState _loadState = TileLoadState.NONE;

	public FixedLayoutTileHelper(Tile tile) {
		this.tile = tile;
	}

	public TileLoadState getLoadState() {
		return _loadState;
	}

	public void setLoadState(TileLoadState state) {
		_loadState = state;
	}
}
