/*
 * Appends column or row constraints to a GridPane, one per argument in order, setting either a
 * grow priority or a percentage width. Existing constraints are kept, so each call adds to them
 * rather than replacing them.
 */
package de.obvenor.javafx.utils;

import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;

/**
 * Convenience class for setting up constraints on a GridPane.
 *
 */
public abstract class GridPaneConstraints
{
    public static void setForColumns(GridPane grid, Priority... priorities)
    {
        for(Priority p : priorities)
        {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setHgrow(p);
            grid.getColumnConstraints().add(cc);
        }
    }

    /**
     * For example, setForColumns(grid, 30, 70) gives two columns taking 30 and 70 percent of the
     * width.
     */
    public static void setForColumns(GridPane grid, double... percentWidths)
    {
        for(double d : percentWidths)
        {
            ColumnConstraints cc = new ColumnConstraints();
            cc.setPercentWidth(d);
            grid.getColumnConstraints().add(cc);
        }
    }

    public static void setForRows(GridPane grid, Priority... priorities)
    {
        for(Priority p : priorities)
        {
            RowConstraints cc = new RowConstraints();
            cc.setVgrow(p);
            grid.getRowConstraints().add(cc);
        }
    }
}
