package in.ubee.models.util;

import org.json.JSONObject;

import in.ubee.models.exceptions.InvalidMappingException;

import java.io.Serializable;

/**
 * A model that converts itself to and from JSON.
 */
public interface Jsonable extends Serializable {

    JSONObject parseToJSON();

    void parseFromJSON(JSONObject json) throws InvalidMappingException;
}
