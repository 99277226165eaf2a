/*
 * Serializable record of which classes lack byte code and on which side, client or server. A
 * ClassCodeBox is built from one by loading each listed name with Class.forName and adding every
 * referenced type outside the excluded packages.
 */
package net.quaratix.base;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.quaratix.util.StringUtils;

class ClassCodeMissing implements Serializable
{

    private static final long serialVersionUID = -5049984709994321401L;

    
    enum Side
    {
        CLIENT,
        SERVER
    }
    
    final Side side_;
    final List<String> classNames_;
    
    
    ClassCodeMissing(final Side side, final List<String> classNames)
    {
        side_ = side;
        // The list is copied into a new ArrayList, so later changes to the caller's list do not
        // alter this record.
        classNames_ = new ArrayList<>(classNames);
    }
    
    String contents(final boolean withPrefix)
    {
        final StringBuilder b = new StringBuilder();
        if (withPrefix)
        {
        	// Two names give "classes A, B"; one name, or an empty list, gives the singular "class
        	// ".
        	b.append("class").append(classNames_.size() > 1 ? "es " : " ");
        }
        b.append(StringUtils.commaSeparated(classNames_));
        return b.toString();
    }
    
    
    @Override
    public String toString()
    {
        return "ClassCodeMissing for class" + (classNames_.size() > 1 ? "es " : " ") + 
            StringUtils.commaSeparated(classNames_) +  
            ", side: " + side_;
    }
    
    
}
