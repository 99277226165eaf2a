/*
 * Temporarily removes whole rows from a GridPane and later puts them back where they were. hide()
 * pulls out the nodes of each row, remembering their columns, and closes the gap. unhide() reopens
 * the gaps, re-adds the nodes and then forgets them.
 */
package de.obvenor.javafx.utils;

import de.ixmedor.util.collection.Pair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.IntStream;

import javafx.scene.Node;
import javafx.scene.layout.GridPane;

public class GridPaneRowHider
{
    private Map<Integer, List<Pair<Node, Integer>>> hidden_ = new TreeMap<>((a, b) -> a.compareTo(b));

    public void hide(GridPane gp, int... rows)
    {
        Integer[] sRows = IntStream.of(rows).boxed().toArray(Integer[]::new);
        // Rows are handled from the bottom up, so removing one row does not shift the indexes of
        // rows still to be processed; hide(gp, 1, 3) removes row 3 before row 1.
        Arrays.sort(sRows, (a, b) -> b.compareTo(a));	// Sort descending
        for(int row : sRows)
        {
            List<Pair<Node, Integer>> li = new ArrayList<Pair<Node, Integer>>();
            hidden_.put(row, li);
            for(Iterator<Node> it = gp.getChildren().iterator(); it.hasNext();)
            {
                Node n = it.next();
                int r = GridPane.getRowIndex(n);
                if(r == row)
                {
                    li.add(new Pair<Node, Integer>(n, GridPane.getColumnIndex(n)));
                    it.remove();
                }
                else if(r > row)
                    GridPane.setRowIndex(n, r - 1);
            }
        }
    }

    public void unhide(GridPane gp)
    {
        // Add in ascending order
        for(Map.Entry<Integer, List<Pair<Node, Integer>>> me : hidden_.entrySet())
        {
            // Each stored row first pushes every node at or below it down by one, and the
            // ascending order makes the indexes match. After hide(gp, 1, 3), reopening row 1 moves
            // the old rows 2 and 4 back to 2 and 3. Reopening row 3 then moves the old row 4 to 4.
            for(Node n : gp.getChildren())
            {
                int r = GridPane.getRowIndex(n);
                if(r >= me.getKey())
                    GridPane.setRowIndex(n, r + 1);
            }
            for(Pair<Node, Integer> p : me.getValue())
                gp.add(p.t_, p.u_, me.getKey());
        }

        hidden_.clear();
    }
}
