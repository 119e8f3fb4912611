package com.jalrorel.game.absolute_tris_;

/**
 * Entry i sits at row i / 4 and column i % 4 of a four-column grid.
 */
final class Layout {
    /**
     * {row, column} of each icon in the award sheet (images[29]), in cellSize steps: 0-11 award
     * symbols, 12 locked, 13-15 bronze, silver and gold frames.
     */
    static final int[][] iconCells = {
            {0, 0}, {0, 1}, {0, 2}, {0, 3},
            {1, 0}, {1, 1}, {1, 2}, {1, 3},
            {2, 0}, {2, 1}, {2, 2}, {2, 3},
            {3, 0}, {3, 1}, {3, 2}, {3, 3}};
}
