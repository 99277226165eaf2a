/*
 * Non-modal dialog that shows HTML, either as a string through loadContent() or from a URL through
 * load(); both are handed to the WebView's engine. Its Close button hides the window instead of
 * closing it and stores its bounds, which doShow() reapplies on the next show.
 */
package de.obvenor.javafx.utils;

import javafx.event.ActionEvent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.layout.GridPane;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Modality;

/**
 * Spawn a Window to display some HTML Content.
 * The Close button only hides the window and remembers its position and size for the next doShow().
 *  
 *
 */
public class HTMLWindow extends Dialog<ButtonType>
{
    private WebView webView_;
    private WebEngine engine_;
    
    private double lastX_, lastY_, lastWidth_, lastHeight_;
    
    public HTMLWindow(String title, double width, double height, String css)
    {
        // The title comes from the key "DialogTitle_" plus the given title and follows locale
        // changes.
        GUILocalizer.register(this, "DialogTitle_" + title);
        setWidth(width);
        setHeight(height);
        setResizable(true);
        webView_ = new WebView();
        webView_.autosize();
        engine_ = webView_.getEngine();
        GridPane grid = new GridPane();
        grid.add(webView_, 0, 0);
        getDialogPane().setContent(webView_);
        if(css != null)
            getDialogPane().getStylesheets().add(css);
        initModality(Modality.NONE);

        getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        Button bu = (Button)getDialogPane().lookupButton(ButtonType.CLOSE);
        GUILocalizer.register(bu, "Button_Close");
        // Consuming the action in a filter stops the dialog's default close handling, so the
        // window is only hidden and its bounds are kept.
        bu.addEventFilter(ActionEvent.ACTION, event -> 
        {
        	lastX_ = getX();
        	lastY_ = getY();
        	lastWidth_ = getWidth();
        	lastHeight_ = getHeight();
        	hide();
        	event.consume();
        });
    }
    
    public void loadContent(String text)
    {
        engine_.loadContent(text);
    }
    
    public void load(String url)
    {
        engine_.load(url);
    }
    
    public void doShow()
    {
    	super.show();
    	// An X of zero counts as no stored bounds, so the size given to the constructor is kept.
    	if(lastX_ != 0)
    	{
	    	setX(lastX_);
	    	setY(lastY_);
	    	setWidth(lastWidth_);
	    	setHeight(lastHeight_);
    	}
    }
}
