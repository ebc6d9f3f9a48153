/*
 * Serializable settings record for one plug-in action. It holds the switch to send to, what to do
 * (one of the ACTION_ constants), a dim level, and the id of the targeted module or scenario.
 * toBundle and fromBundle copy the same five keys, so a config survives a round trip through a
 * Bundle. The two Realm helpers turn the stored ids into live objects.
 */
package ch.landazo.btswitch.addons.locale;

import android.os.Bundle;

import ch.landazo.btswitch.models.module.Module;
import ch.landazo.btswitch.models.scenarios.Scenario;

import io.realm.Realm;

import java.io.Serializable;

public class LocaleConfig implements Serializable {

    public static final String ACTION_NONE = "none";
    public static final String ACTION_SWITCH_ON = "switchOn";
    public static final String ACTION_SWITCH_OFF = "switchOff";
    public static final String ACTION_DIM = "dim";
    public static final String ACTION_RUN_SCENARIO = "runScenario";

    private String switchName;

    private String action;
    /**
     * This default holds only for a new config. fromBundle overwrites it with bundle.getFloat,
     * which yields 0.0, not 0.5, when the key is absent.
     */
    private float dimLevel = 0.5f;

    /**
     * Only one of moduleId and scenarioId matters for a given action, and the other may stay null.
     */
    private String moduleId;
    private String scenarioId;

    public LocaleConfig() {
        // A fresh config carries ACTION_NONE, which FireReceiver rejects as invalid until a real
        // action is set.
        action = ACTION_NONE;
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();

        bundle.putString("switchName", switchName);
        bundle.putString("action", action);
        bundle.putFloat("dimLevel", dimLevel);
        bundle.putString("moduleId", moduleId);
        bundle.putString("scenarioId", scenarioId);

        return bundle;
    }

    /**
     * Missing string keys read back as null, so the constructor's ACTION_NONE is replaced by
     * whatever "action" holds, possibly null.
     */
    public static LocaleConfig fromBundle(Bundle bundle) {
        LocaleConfig config = new LocaleConfig();

        config.switchName = bundle.getString("switchName");
        config.action = bundle.getString("action");
        config.dimLevel = bundle.getFloat("dimLevel");
        config.moduleId = bundle.getString("moduleId");
        config.scenarioId = bundle.getString("scenarioId");

        return config;
    }

    /**
     * Returns null without touching the Realm when no module id is stored. Otherwise the result
     * belongs to the passed Realm and is only usable while that Realm is open.
     */
    public Module getModuleFromRealm(Realm realm) {
        Module module = null;
        if (null != moduleId) {
            module = Module.getById(moduleId, realm);
        }
        return module;
    }

    /**
     * Works like getModuleFromRealm: a null scenarioId gives null with no query.
     */
    public Scenario getScenarioFromRealm(Realm realm) {
        Scenario scenario = null;
        if (null != scenarioId) {
            scenario = Scenario.getById(scenarioId, realm);
        }
        return scenario;
    }

    public String getSwitchName() {
        return switchName;
    }

    public void setSwitchName(String switchName) {
        this.switchName = switchName;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public float getDimLevel() {
        return dimLevel;
    }

    public void setDimLevel(float dimLevel) {
        this.dimLevel = dimLevel;
    }

    public String getModuleId() {
        return moduleId;
    }

    public void setModuleId(String moduleId) {
        this.moduleId = moduleId;
    }

    public String getScenarioId() {
        return scenarioId;
    }

    public void setScenarioId(String scenarioId) {
        this.scenarioId = scenarioId;
    }


    /**
     * switchName is not part of this text.
     */
    public String toString() {
        return "action = " + action + ", dimLevel = " + dimLevel + ", moduleId = " + moduleId + ", scenarioId = " + scenarioId;
    }
}
