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
    Map<Integer, JSONObject> views = new HashMap<>();


    @Override
    public final Object clone()
    {
        LayoutConfig layoutconfig;
        layoutconfig = null;
        LayoutConfig layoutconfig2;
        try
        {
            layoutconfig2 = (LayoutConfig)super.clone();
        }
      catch (CloneNotSupportedException e)
        {
            System.out.println(e.toString());
            return layoutconfig;
        }
        if (pageHeader != null)
        {
            layoutconfig2.pageHeader = deepCopy(pageHeader);
        }
        if (pageFooter != null)
        {
            layoutconfig2.pageFooter = deepCopy(pageFooter);
        }
        if (sideMenu != null)
        {
            layoutconfig2.sideMenu = deepCopy(sideMenu);
        }
        if (toolPanel != null)
        {
            layoutconfig2.toolPanel = deepCopy(toolPanel);
        }
        if (views != null)
        {
            Map<Integer, JSONObject> map = views;
            HashMap<Integer, JSONObject> hashmap = new HashMap<>();
            Iterator<Integer> iterator = map.keySet().iterator();
            do
            {
                if (!iterator.hasNext())
                {
                    break;
                }
                Integer integer = iterator.next();
                JSONObject jsonobject = deepCopy(map.get(integer));
                if (jsonobject != null)
                {
                    hashmap.put(integer, jsonobject);
                }
            } while (true);
            layoutconfig2.views = hashmap;
        }
        layoutconfig = layoutconfig2;
        return layoutconfig;
    }

    private static JSONObject deepCopy(JSONObject jsonobject)
    {
        JSONObject jsonobject1;
        jsonobject1 = null;
        if (jsonobject != null)
        {
            try
            {
                String s = jsonobject.toString();
                jsonobject1 = new JSONObject(s);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        return jsonobject1;
    }

    //getters and setters
    public final Map<Integer, JSONObject> getViews()
    {
        return views;
    }

    public final JSONArray toJsonArray()
    {
        JSONArray jsonarray;
        if (views == null)
        {
            jsonarray = null;
        } else
        {
            jsonarray = new JSONArray();
            JSONObject jsonobject = new JSONObject();
            Iterator<Map.Entry<Integer, JSONObject>> iterator = views.entrySet().iterator();
            do
            {
                if (!iterator.hasNext())
                {
                    break;
                }
                try
                {
                    Map.Entry<Integer, JSONObject> entry = iterator.next();
                    int i = entry.getKey().intValue();
                    jsonobject = deepCopy(entry.getValue());
                    jsonobject.put("viewId", i);
                    jsonarray.put(jsonobject);
                }
              catch (Exception e)
                {

                }
            } while (true);
        }
        return jsonarray;
    }

    public final void setSideMenu(JSONObject jsonobject)
    {
        sideMenu = jsonobject;
    }

    public final JSONObject getSideMenu()
    {
        return sideMenu;
    }

    public final void setToolPanel(JSONObject jsonobject)
    {
        toolPanel = jsonobject;
    }

    public final JSONObject getToolPanel()
    {
        return toolPanel;
    }

    public final JSONObject getPageHeader()
    {
        return pageHeader;
    }

    public final void setPageHeader(JSONObject jsonobject)
    {
        pageHeader = jsonobject;
    }

    public final void setPageFooter(JSONObject jsonobject)
    {
        pageFooter = jsonobject;
    }

    public final JSONObject getPageFooter()
    {
        return pageFooter;
    }
}
