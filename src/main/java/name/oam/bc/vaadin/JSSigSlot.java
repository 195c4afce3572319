package name.oam.bc.vaadin;

import com.vaadin.ui.JavaScript;
import com.vaadin.ui.JavaScriptFunction;
import com.vaadin.ui.UI;

import name.oam.bc.BroadCaster;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * This class is used to transfer signals from JS to vaadin/signalcomponents.
 * It serves as singleton per UI-Session instance, a session can have multiple
 * views (browser tabs or so)
 * 
 */
public class JSSigSlot implements JavaScriptFunction
{
    // keeps the first instance as the session's "JSSigSlot" and adds "bc_signal" to each UI's page
    public JSSigSlot()
    {
        if(UI.getCurrent().getSession()!=null)
        {
        if (UI.getCurrent().getSession().getAttribute("JSSigSlot")==null)
        {
            UI.getCurrent().getSession().setAttribute("JSSigSlot", this);
        };
        JavaScript.getCurrent().addFunction("bc_signal", this);
        }
        
    }
    
    @Override
    public void call(JSONArray arguments) throws JSONException
    {
        if (arguments.length()==3)
            switch (arguments.getString(0))
            {
                default: break;
                case "Local":   
                    
                    
                case "Server":  
                    break;
                case "Application":  
                    BroadCaster.broadcast(
                            UI.getCurrent(), 
                            arguments.getString(1), arguments.getJSONObject(2)
                            );
                    break;
                case "Deployment":     
                    BroadCaster.broadcast(
                            null, 
                            arguments.getString(1), arguments.getJSONObject(2)
                            );
                    break;
            }
    }        
}
