/*
 * Holds the plugin's global settings as a Jenkins Descriptor that also describes itself. The
 * constructor restores stored state through Descriptor.load, reading the file that getConfigFile
 * names, and get() looks up the registered instance. The notification setter and setAiConfig
 * persist straight away with save(), which writes every field, including values set earlier
 * through the other setters. The AI settings travel as one JSON object: getAiConfig writes it and
 * setAiConfig reads it back, using the OpenAiApi defaults for any missing key.
 */
package com.alneren;

import com.alneren.ai.Controller;
import com.alneren.ai.OpenAiApi;
import com.alneren.license.SiteLicense;
import com.alneren.notifications.Notification;
import com.alneren.resources.Resource;

import hudson.Extension;
import hudson.XmlFile;
import hudson.model.Describable;
import hudson.model.Descriptor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import jenkins.model.Jenkins;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

/**
 * The plugin's global configuration: resources, notifications and the AI settings,
 * persisted as XML in the Jenkins home folder.
 */
@Extension
public class Configuration extends Descriptor<Configuration> implements Describable<Configuration> {

    /** The licence file, in the Jenkins home folder. */
    private static final String LICENSE_FILE = "alneren.license";

    private List<Resource> resources = new ArrayList<>();
    private List<Notification> notifications = new ArrayList<>();
    private List<Controller> aiControllers = new ArrayList<>();

    /**
     * The AI fields start from OpenAiApi defaults, so a configuration that was never saved still
     * has a usable API, URL, model list and temperature.
     */
    private OpenAiApi.ApiType aiApi = OpenAiApi.DEFAULT_API;
    private String aiUrl = OpenAiApi.DEFAULT_URL;
    private String aiAuth = "";
    private List<String> aiModels = new ArrayList<>(OpenAiApi.DEFAULT_MODELS);
    private Double aiTemperature = OpenAiApi.DEFAULT_TEMPERATURE;
    private String aiHomeAssistant = "";
    private String aiSpreadsheetAssistant = "";

    public Configuration() {
        super(Configuration.class);
        // Field initializers have already run at this point, so the values read from the stored
        // file replace the defaults above.
        load();
    }

    public static Configuration get() {
        Jenkins jenkins = Jenkins.getInstanceOrNull();
        // Returns null when no Jenkins instance is running, so callers must check before use.
        return jenkins != null ? jenkins.getDescriptorByType(Configuration.class) : null;
    }

    @Override
    protected XmlFile getConfigFile() {
        return Compatibility.getConfigFile(this);
    }

    public SiteLicense getLicense() {
        // The path is rebuilt from the Jenkins root folder on every call, and a new SiteLicense is
        // created each time.
        return SiteLicense.create(new File(Jenkins.get().getRootDir(), LICENSE_FILE).getPath());
    }

    //// resources and notifications

    public List<Resource> getResources() {
        return resources;
    }

    public void setResources(List<Resource> resources) {
        this.resources = resources;
    }

    public List<String> getResourceNames(Class<? extends Resource> type) {
        // Filters by runtime class and keeps list order; passing Resource.class returns every
        // resource's name, and a subclass returns only the names of its instances.
        return resources.stream().filter(type::isInstance).map(Resource::getName).collect(Collectors.toList());
    }

    public List<Notification> getNotifications() {
        return notifications;
    }

    public void setNotifications(List<Notification> notifications) {
        this.notifications = notifications;
        // Persists the whole configuration, including resources and controllers set earlier
        // without saving.
        save();
    }

    //// AI settings

    public OpenAiApi.ApiType getAiApi() {
        return aiApi;
    }

    public String getAiUrl() {
        return aiUrl;
    }

    public String getAiAuth() {
        return aiAuth;
    }

    public List<String> getAiModels() {
        return aiModels;
    }

    public Double getAiTemperature() {
        return aiTemperature;
    }

    public JSONObject getAiConfig() {
        JSONObject json = new JSONObject();
        // The enum is stored by name so that setAiConfig can turn it back with valueOf.
        json.put("api", aiApi.name());
        json.put("url", aiUrl);
        json.put("auth", aiAuth);
        json.put("models", JSONArray.fromObject(aiModels));
        json.put("temperature", aiTemperature);
        return json;
    }

    public void setAiConfig(JSONObject json) {
        // A missing "api" key falls back to the default, but an unknown name makes valueOf throw
        // IllegalArgumentException before any field changes.
        aiApi = OpenAiApi.ApiType.valueOf(json.optString("api", OpenAiApi.DEFAULT_API.name()));
        aiUrl = json.optString("url", OpenAiApi.DEFAULT_URL);
        aiAuth = json.optString("auth", "");
        JSONArray models = json.optJSONArray("models");
        // Always builds a new list, so aiModels shares nothing with the JSON array or with
        // OpenAiApi.DEFAULT_MODELS.
        aiModels = new ArrayList<>(models != null ? JSONArray.toCollection(models, String.class) : OpenAiApi.DEFAULT_MODELS);
        // The has() check tells an absent key apart from a present one; a present value that is
        // not numeric makes getDouble throw.
        aiTemperature = json.has("temperature") ? json.getDouble("temperature") : OpenAiApi.DEFAULT_TEMPERATURE;
        save();
    }

    public String getAiHomeAssistant() {
        return aiHomeAssistant;
    }

    public void setAiHomeAssistant(String aiHomeAssistant) {
        this.aiHomeAssistant = aiHomeAssistant;
    }

    public String getAiSpreadsheetAssistant() {
        return aiSpreadsheetAssistant;
    }

    public void setAiSpreadsheetAssistant(String aiSpreadsheetAssistant) {
        this.aiSpreadsheetAssistant = aiSpreadsheetAssistant;
    }

    public List<Controller> getAiControllers() {
        return aiControllers;
    }

    public void setAiControllers(List<Controller> aiControllers) {
        this.aiControllers = aiControllers;
    }

    public List<Descriptor<Controller>> getAiControllerDescriptors() {
        // Lists the descriptors of every registered Controller implementation, whether or not one
        // is configured.
        return Jenkins.get().getDescriptorList(Controller.class);
    }

    public List<Map<String, Object>> getAiControllerInfo() {
        // Returns one info map per configured controller, in list order.
        return aiControllers.stream().map(Controller::getInfo).collect(Collectors.toList());
    }
}
