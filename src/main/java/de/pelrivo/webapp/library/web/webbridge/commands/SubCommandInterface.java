/*
 * Base class for the web bridge command groups. It holds the handler references they post to,
 * loose type conversion for parameter values, and a set of standard response maps. A caller first
 * injects the handlers with setHandler, then calls handleSubCommand with a command name and a
 * parameter map whose values may be strings, numbers, booleans, lists or maps. The convertTo
 * methods never throw: an unsupported type or a parse failure returns the given default and only
 * prints the exception. Responses are plain maps keyed "status", "error" and "msg", with error
 * codes stored as strings.
 */
package de.pelrivo.webapp.library.web.webbridge.commands;

import android.os.Handler;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;

import de.pelrivo.webapp.library.web.webbridge.handler.GeneralHandler;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class SubCommandInterface {
    /**
     * Package-private, so subclasses in this package read generalHandler directly. Both fields are
     * null until setHandler runs, and command methods use generalHandler without a null check.
     */
    Handler handler;
    GeneralHandler generalHandler;

    /**
     * Receives the command name as sent and returns a response map. The implementations in this
     * package lower-case the name before matching and return getResponseNotFound for unknown
     * names.
     */
    public abstract Map<String, Object> handleSubCommand(String command, Map<String, Object> params);

    public static int convertToInteger(Object objectValue) {
        return convertToInteger(objectValue, 0);
    }

    /**
     * Doubles, Floats and Longs are narrowed: 3.9 becomes 3, -3.9 becomes -3, and a Long of
     * 4294967297 becomes 1 because intValue keeps the low 32 bits. Strings must be whole numbers:
     * "42" gives 42, but "4.2" or " 42" throws NumberFormatException, which is caught so the
     * default is returned. null and other types also return the default.
     */
    public static int convertToInteger(Object objectValue, int defaultReturn) {
        int returnValue = defaultReturn;

        try {
            if (objectValue instanceof Integer) {
                returnValue = ((Integer) objectValue).intValue();
            } else if (objectValue instanceof Double) {
                returnValue = ((Double) objectValue).intValue();
            } else if (objectValue instanceof String) {
                String stringValue = String.valueOf(objectValue);
                returnValue = Integer.parseInt(stringValue);
            } else if (objectValue instanceof Float) {
                returnValue = ((Float) objectValue).intValue();
            } else if (objectValue instanceof Long) {
                returnValue = ((Long) objectValue).intValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    public static float convertToFloat(Object objectValue) {
        return convertToFloat(objectValue, 0.0f);
    }

    /**
     * Strings go through Float.parseFloat, which accepts forms such as "1e3" and ignores
     * surrounding whitespace; a bad string returns the default. Large Double or Long values lose
     * precision when turned into float.
     */
    public static float convertToFloat(Object objectValue, float defaultReturn) {
        float returnValue = defaultReturn;

        try {
            if (objectValue instanceof Integer) {
                returnValue = ((Integer) objectValue).floatValue();
            } else if (objectValue instanceof Double) {
                returnValue = ((Double) objectValue).floatValue();
            } else if (objectValue instanceof String) {
                String stringValue = String.valueOf(objectValue);
                returnValue = Float.parseFloat(stringValue);
            } else if (objectValue instanceof Float) {
                returnValue = ((Float) objectValue).floatValue();
            } else if (objectValue instanceof Long) {
                returnValue = ((Long) objectValue).floatValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    public static double convertToDouble(Object objectValue) {
        return convertToDouble(objectValue, 0.0);
    }

    /**
     * Checks the same types in the same order as the other numeric converters. Float values widen
     * exactly, so 0.1f becomes 0.10000000149011612 rather than 0.1.
     */
    public static double convertToDouble(Object objectValue, double defaultReturn) {
        double returnValue = defaultReturn;

        try {
            if (objectValue instanceof Integer) {
                returnValue = ((Integer) objectValue).doubleValue();
            } else if (objectValue instanceof Double) {
                returnValue = ((Double) objectValue).doubleValue();
            } else if (objectValue instanceof String) {
                String stringValue = String.valueOf(objectValue);
                returnValue = Double.parseDouble(stringValue);
            } else if (objectValue instanceof Float) {
                returnValue = ((Float) objectValue).doubleValue();
            } else if (objectValue instanceof Long) {
                returnValue = ((Long) objectValue).doubleValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    public static long convertToLong(Object objectValue) {
        return convertToLong(objectValue, 0l);
    }

    /**
     * Doubles and Floats are cut toward zero, so 2.99 becomes 2. Long.parseLong rejects "2.0",
     * which leaves the default.
     */
    public static long convertToLong(Object objectValue, long defaultReturn) {
        long returnValue = defaultReturn;

        try {
            if (objectValue instanceof Integer) {
                returnValue = ((Integer) objectValue).longValue();
            } else if (objectValue instanceof Double) {
                returnValue = ((Double) objectValue).longValue();
            } else if (objectValue instanceof String) {
                String stringValue = String.valueOf(objectValue);
                returnValue = Long.parseLong(stringValue);
            } else if (objectValue instanceof Float) {
                returnValue = ((Float) objectValue).longValue();
            } else if (objectValue instanceof Long) {
                returnValue = ((Long) objectValue).longValue();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    public static String convertToString(Object objectValue) {
        // Defaults to the empty string, which callers test with StringUtils.isNotEmpty, so null,
        // missing and Boolean values all count as missing.
        return convertToString(objectValue, "");
    }

    /**
     * null gives the default. A Double 5.0 prints as "5.0", and other objects such as lists use
     * their toString, for example "[a, b]".
     */
    public static String convertToString(Object objectValue, String defaultReturn) {
        String returnValue = defaultReturn;

        try {
            if (objectValue instanceof Integer) {
                returnValue = String.valueOf(((Integer) objectValue).intValue());
            } else if (objectValue instanceof Double) {
                returnValue = String.valueOf(((Double) objectValue).doubleValue());
            } else if (objectValue instanceof String) {
                returnValue = (String) objectValue;
            } else if (objectValue instanceof Float) {
                returnValue = String.valueOf(((Float) objectValue).floatValue());
            } else if (objectValue instanceof Boolean) {
                // A Boolean overrides even a non-empty defaultReturn, so convertToString(true,
                // "x") returns "".
                returnValue = "";
            } else if (objectValue != null) {
                returnValue = String.valueOf(objectValue);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    public static boolean convertToBoolean(Object objectValue) {
        // Defaults to true, so unrecognised values such as "yes" or 2 return true.
        return convertToBoolean(objectValue, true);
    }

    /**
     * Only numbers exactly 0 or 1, and the strings "true", "false", "1" and "0" in any case, are
     * recognised. Everything else keeps the default, including Float values, 2 and "yes".
     */
    public static boolean convertToBoolean(Object objectValue, boolean defaultReturn) {
        boolean returnValue = defaultReturn;

        try {
            if (objectValue instanceof Boolean) {
                returnValue = (boolean) objectValue;
            } else if (objectValue instanceof Integer) {
                if (((Integer) objectValue).intValue() == 0) {
                    returnValue = false;
                } else if (((Integer) objectValue).intValue() == 1) {
                    returnValue = true;
                }
            } else if (objectValue instanceof Double) {
                if (((Double) objectValue).doubleValue() == 0) {
                    returnValue = false;
                } else if (((Double) objectValue).doubleValue() == 1) {
                    returnValue = true;
                }
            } else if (objectValue instanceof String) {
                String stringValue = String.valueOf(objectValue);
                if (StringUtils.equalsIgnoreCase(stringValue, "false")
                        || StringUtils.equalsIgnoreCase(stringValue, "0")) {
                    returnValue = false;
                } else if (StringUtils.equalsIgnoreCase(stringValue, "true")
                        || StringUtils.equalsIgnoreCase(stringValue, "1")) {
                    returnValue = true;
                }
            } else if (objectValue instanceof Long) {
                if (((Long) objectValue).longValue() == 0) {
                    returnValue = false;
                } else if (((Long) objectValue).longValue() == 1) {
                    returnValue = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    /**
     * Delegates to Android's URLUtil.isValidUrl, which checks only the text of the URL and makes
     * no connection.
     */
    public static boolean isValidUrl(String url) {
        return URLUtil.isValidUrl(url);
    }

    /**
     * Uses "404", while getGenericErrorResponseMap reports "400" with the caller's message.
     */
    public static HashMap<String, Object> getGenericErrorResponse() {
        HashMap<String, Object> response = new HashMap();
        response.put("error", "404");
        response.put("msg", "error");
        return response;
    }

    public static HashMap<String, Object> getGenericErrorResponseMap(String errorMessage) {
        HashMap<String, Object> response = new HashMap();
        response.put("error", "400");
        response.put("msg", errorMessage);
        return response;
    }

    /**
     * The commands in this package use this form for every validation failure, so the message
     * never names the failing key.
     */
    public static HashMap<String, Object> getResponseMissingParameter() {
        HashMap<String, Object> response = new HashMap();
        response.put("error", "400");
        response.put("msg", "MISSING PARAMETER FOR COMMAND");
        return response;
    }

    public static HashMap<String, Object> getResponseMissingParameter(String key) {
        HashMap<String, Object> response = new HashMap();
        response.put("error", "400");
        response.put("msg", "Missing Required Param :: '" + key + "'");
        return response;
    }

    public static HashMap<String, Object> getResponseWrongParameterType(String key, String paramType) {
        HashMap<String, Object> response = new HashMap();
        response.put("error", "400");
        response.put("msg", "Parameter '" + key + "' must be of type :: '" + paramType + "'");
        return response;
    }

    /**
     * Unlike the two-argument form, this one reports "404", not "400".
     */
    public static HashMap<String, Object> getResponseWrongParameterType() {
        HashMap<String, Object> response = new HashMap();
        response.put("error", "404");
        response.put("msg", "PARAMATER HAS BAD TYPE");
        return response;
    }

    /**
     * The only helper that sets "status"; the error helpers set "error" and "msg" instead.
     */
    public static HashMap<String, Object> getResponseSuccessful() {
        HashMap<String, Object> response = new HashMap();
        response.put("status", "ok");
        return response;
    }

    /**
     * Returns a new mutable map on each call, so callers can add keys without changing other
     * responses.
     */
    public static HashMap<String, Object> getEmptyResponse() {
        return new HashMap<>();
    }

    /**
     * A null command prints as "null", and the name is echoed in its original case.
     */
    public static HashMap<String, Object> getResponseNotFound(String command) {
        HashMap<String, Object> response = new HashMap();
        response.put("error", "404");
        response.put("msg", "SUB COMMMAND " + (command == null ? "null" : command) + " NOT FOUND");
        return response;
    }

    @NonNull
    public static Map<String, Object> getFeatureNotImplementedResponse(String feature) {
        Map<String, Object> response = new HashMap();
        response.put("error", "501");
        response.put("msg", "Feature : " + feature + " - Not Implemented for this App.");
        return response;
    }

    /**
     * Must run before handleSubCommand, because command methods use generalHandler to post
     * messages and to reach its mContext.
     */
    public void setHandler(Handler handler, GeneralHandler generalHandler) {
        this.handler = handler;
        this.generalHandler = generalHandler;
    }
}
