/*
 * Root configuration object with one field per section type: eight CommonProps subclasses plus an
 * Appconfig, each reached by its own getter and setter. Every section has a distinct class, so a
 * section object cannot be passed to another section's setter by mistake, even where the Spa
 * classes add nothing to CommonProps.
 */
package com.wellato.web.meta.model;

@SuppressWarnings("nls")
public class MetaConfig {
    
    /**
     * Every section field starts null, so callers get null for any section never set; nothing here
     * builds defaults.
     */
    private Spaiphone spaiphone;
    
    private Spaipad spaipad;
    
    private Spaandroid spaandroid;
    
    private Spaandroidtablet spaandroidtablet;
    
    private Spawindowstablet spawindowstablet;
    
    private Spawinphone8 spawinphone8;
    
    /**
     * The only section whose class adds fields beyond CommonProps.
     */
    private Desktopweb desktopweb;
    
    private Spablackberry spablackberry;
    
    /**
     * The only field whose type does not extend CommonProps; there is one Appconfig per
     * MetaConfig, not one per section.
     */
    private Appconfig appconfig;

    
    
    

    public Spaiphone getSpaiphone() {
        return spaiphone;
    }

    public void setSpaiphone(Spaiphone spaiphone) {
        this.spaiphone = spaiphone;
    }

    public Spaipad getSpaipad() {
        return spaipad;
    }

    public void setSpaipad(Spaipad spaipad) {
        this.spaipad = spaipad;
    }

    public Spaandroid getSpaandroid() {
        return spaandroid;
    }

    public void setSpaandroid(Spaandroid spaandroid) {
        this.spaandroid = spaandroid;
    }

    public Spaandroidtablet getSpaandroidtablet() {
        return spaandroidtablet;
    }

    public void setSpaandroidtablet(Spaandroidtablet spaandroidtablet) {
        this.spaandroidtablet = spaandroidtablet;
    }

    public Spawindowstablet getSpawindowstablet() {
        return spawindowstablet;
    }

    public void setSpawindowstablet(Spawindowstablet spawindowstablet) {
        this.spawindowstablet = spawindowstablet;
    }

    public Spawinphone8 getSpawinphone8() {
        return spawinphone8;
    }

    public void setSpawinphone8(Spawinphone8 spawinphone8) {
        this.spawinphone8 = spawinphone8;
    }

    public Desktopweb getDesktopweb() {
        return desktopweb;
    }

    public void setDesktopweb(Desktopweb desktopweb) {
        this.desktopweb = desktopweb;
    }

    public Spablackberry getSpablackberry() {
        return spablackberry;
    }

    public void setSpablackberry(Spablackberry spablackberry) {
        this.spablackberry = spablackberry;
    }

    public Appconfig getAppconfig() {
        return appconfig;
    }

    public void setAppconfig(Appconfig appconfig) {
        this.appconfig = appconfig;
    }

}
