/*
 * Holds a layout description as four optional JSON sections plus a map of per-view JSON keyed by
 * integer view id. clone builds an independent copy by re-parsing each JSON object from its string
 * form, so edits to the copy's JSON do not reach the original. toJsonArray flattens the view map
 * into an array and tags each copied view with its id. The stored objects are left unchanged.
 */
package com.obvanex.appcloud.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 配置
 */
public final class LayoutConfig
    implements Cloneable
{
    JSONObject pageHeader;
    JSONObject pageFooter;
    JSONObject sideMenu;   //  侧边菜单
    JSONObject toolPanel;  // 工具面板
    /**
     * Keys are view ids, and toJsonArray writes each key back into its view as viewId. Entries are
     * added through the map returned by getViews.
     */
    Map<Integer, JSONObject> views = new HashMap<>();


    @Override
    public final Object clone()
    {
        LayoutConfig copy;
        try
        {
            // super.clone gives a shallow copy that still shares the JSON objects and the map. The
            // steps below replace each non-null one with a fresh copy.
            copy = (LayoutConfig)super.clone();
        }
      catch (CloneNotSupportedException e)
        {
            System.out.println(e.toString());
            return null;
        }
        if (pageHeader != null)
        {
            copy.pageHeader = deepCopy(pageHeader);
        }
        if (pageFooter != null)
        {
            copy.pageFooter = deepCopy(pageFooter);
        }
        if (sideMenu != null)
        {
            copy.sideMenu = deepCopy(sideMenu);
        }
        if (toolPanel != null)
        {
            copy.toolPanel = deepCopy(toolPanel);
        }
        if (views != null)
        {
            HashMap<Integer, JSONObject> viewsCopy = new HashMap<>();
            Iterator<Integer> iterator = views.keySet().iterator();
            do
            {
                if (!iterator.hasNext())
                {
                    break;
                }
                Integer viewId = iterator.next();
                // A null map value, or one that fails to re-parse, is left out of the copied map,
                // so the copy can have fewer entries than the original.
                JSONObject view = deepCopy(views.get(viewId));
                if (view != null)
                {
                    viewsCopy.put(viewId, view);
                }
            } while (true);
            copy.views = viewsCopy;
        }
        return copy;
    }

    private static JSONObject deepCopy(JSONObject source)
    {
        JSONObject copy = null;
        if (source != null)
        {
            try
            {
                // Round-tripping through toString and parsing copies nested objects and arrays at
                // every depth. A parse error returns null.
                copy = new JSONObject(source.toString());
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return copy;
    }

    //getters and setters
    public final Map<Integer, JSONObject> getViews()
    {
        // Returns the live map, so entries added by callers are seen by clone and toJsonArray.
        return views;
    }

    public final JSONArray toJsonArray()
    {
        JSONArray array;
        if (views == null)
        {
            array = null;
        } else
        {
            array = new JSONArray();
            JSONObject view = new JSONObject();
            // Array order follows HashMap iteration and is not guaranteed to be ascending by view
            // id.
            Iterator<Map.Entry<Integer, JSONObject>> iterator = views.entrySet().iterator();
            do
            {
                if (!iterator.hasNext())
                {
                    break;
                }
                // next() sits inside the try. A null or unparsable view makes put throw, and the
                // empty catch skips only that entry while the loop continues.
                try
                {
                    Map.Entry<Integer, JSONObject> entry = iterator.next();
                    int viewId = entry.getKey().intValue();
                    // Each view is copied before viewId is added, so the stored JSON is not
                    // modified. For example, key 3 mapped to {"w":1} yields {"w":1,"viewId":3}.
                    view = deepCopy(entry.getValue());
                    view.put("viewId", viewId);
                    array.put(view);
                }
              catch (Exception e)
                {

                }
            } while (true);
        }
        return array;
    }

    public final void setSideMenu(JSONObject sideMenu)
    {
        this.sideMenu = sideMenu;
    }

    public final JSONObject getSideMenu()
    {
        return sideMenu;
    }

    public final void setToolPanel(JSONObject toolPanel)
    {
        this.toolPanel = toolPanel;
    }

    public final JSONObject getToolPanel()
    {
        return toolPanel;
    }

    public final JSONObject getPageHeader()
    {
        return pageHeader;
    }

    public final void setPageHeader(JSONObject pageHeader)
    {
        this.pageHeader = pageHeader;
    }

    public final void setPageFooter(JSONObject pageFooter)
    {
        this.pageFooter = pageFooter;
    }

    public final JSONObject getPageFooter()
    {
        return pageFooter;
    }
}
