/*
 * Node describes one device or application and mirrors its fields in a JSON object, which is the
 * only form that crosses a Parcel. A Node is built in one of three ways: from explicit arguments,
 * which are checked and then copied into the mirror by buildJsonObject; from a JSONObject; or from
 * a Parcel, whose single string is parsed and passed to readFromJson. The status and
 * support-application setters update both the field and the mirror, so writeToParcel, which sends
 * only the mirror, carries those changes. Capability is a JSON object stored under CAPABILITY as
 * its string form; the typed getters read one or two levels into it and return -1, "", false or a
 * shared empty object when a key is missing or unreadable.
 */
package com.samsung.android.sdk.healthconnectivity.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.samsung.android.sdk.healthconnectivity.HealthConnectivityCapability;

import org.json.JSONException;
import org.json.JSONObject;

public class Node implements Parcelable {

    /**
     * Each constant's name() is the literal JSON key, so renaming a constant changes the
     * serialized format and stops older strings from being read.
     */
    private enum JsonKey {
        ID,
        NAME,
        CATEGORY,
        TYPE,
        GROUP,
        UUID,
        MANUFACTURER,
        SUPPORT_APPLICATION,
        REGISTER_STATUS,
        CONNECTION_STATUS,
        SUSPEND_STATUS,
        CAPABILITY
    }

    /**
     * Only nests an empty subclass of HealthConnectivityCapability.Common.WearableMessage, so that
     * class's accessible members can also be reached through Node's nested path.
     */
    public static class CapabilityConstatnt {
        public static class Common {
            public static class WearableMessage extends HealthConnectivityCapability.Common.WearableMessage {

            }
        }
    }


    /**
     * The int value is what is stored under CATEGORY, and readFromJson maps it back by value. The
     * explicit constructor accepts only SAMSUNG_DEVICE, NON_SAMSUNG_DEVICE and APPLICATION.
     */
    public enum NodeCategory {
        NOT_DEFINE(-1),
        SAMSUNG_DEVICE(0),
        NON_SAMSUNG_DEVICE(1),
        APPLICATION(2),
        ALL(3);

        private int value;

        NodeCategory(int value) {
            this.value = value;
        }

        public final int getIntValue() {
            return value;
        }
    }

    /**
     * The same instance is returned on every capability miss, so it is shared across all Node
     * objects and calls.
     */
    private static final JSONObject emptyJson = new JSONObject();


    /**
     * These defaults survive only on the explicit-argument path: mSupportApplication,
     * mRegisterStatus and mSuspendStatus keep "", 12 and 0 and are written into the mirror as they
     * are. readFromJson overwrites every field except the category when no value matches.
     */
    protected NodeCategory mNodeCategory = NodeCategory.NOT_DEFINE;

    protected int mType = -1;
    protected int mGroup = -1;
    protected String mId = "";
    protected String mName = "";
    protected String mUuid = "";
    protected String mSupportApplication = "";
    protected int mRegisterStatus = 12;
    protected int mConnectionStatus = 1;
    protected int mSuspendStatus = 0;
    protected String mManufacturer = "";
    protected JSONObject mCapability = null;

    /**
     * After readFromJson this is the caller's JSONObject itself, not a copy, so later setter calls
     * also modify that object.
     */
    protected JSONObject mNodeJsonObject;


    /**
     * Null strings or capability throw IllegalArgumentException. A null nodeCategory makes the
     * switch throw NullPointerException. Any category other than the three device and application
     * kinds, or an empty id, is rejected; for example, ALL with id "x" throws. The capability
     * object is kept by reference.
     */
    public Node(NodeCategory nodeCategory, String objectId, int objectType, int objectGroup, String objectName, String objectUuid, String objectManufacturer, int objectConnectionStatus, JSONObject objectCapability) {
        if (objectId == null) {
            throw new IllegalArgumentException("objectId is null");
        } else if (objectName == null) {
            throw new IllegalArgumentException("objectName is null");
        } else if (objectUuid == null) {
            throw new IllegalArgumentException("objectUuid is null");
        } else if (objectManufacturer == null) {
            throw new IllegalArgumentException("objectManufacturer is null");
        } else if (objectCapability == null) {
            throw new IllegalArgumentException("objectCapability is null");
        }

        String exceptionMessage = "Invalid param. nodeCategory : " + nodeCategory + ", objectId : " + objectId;
        switch (nodeCategory) {
            case SAMSUNG_DEVICE:
            case NON_SAMSUNG_DEVICE:
            case APPLICATION:
                if (TextUtils.isEmpty(objectId)) { // check objectId
                    throw new IllegalArgumentException(exceptionMessage);
                }
                break;
            default:
                throw new IllegalArgumentException(exceptionMessage);

        }

        this.mNodeCategory = nodeCategory;
        this.mId = objectId;
        this.mType = objectType;
        this.mGroup = objectGroup;
        this.mName = objectName;
        this.mUuid = objectUuid;
        this.mManufacturer = objectManufacturer;
        this.mConnectionStatus = objectConnectionStatus;
        this.mCapability = objectCapability;


        // Has to run after every assignment above, because buildJsonObject reads the fields rather
        // than the parameters.
        this.mNodeJsonObject = buildJsonObject();
    }

    /**
     * Every JsonKey entry must be present. A null argument gives IllegalArgumentException, and a
     * missing or mistyped key gives IllegalStateException.
     */
    public Node(JSONObject jsonObject) {

        readFromJson(jsonObject);
    }

    /**
     * Required by Parcelable; it rebuilds a Node through the Parcel constructor, that is, by
     * parsing the mirror string.
     */
    public static final Creator<Node> CREATOR = new Creator<Node>() {

        public Node createFromParcel(Parcel in) {
            return new Node(in);
        }

        public Node[] newArray(int size) {
            return new Node[size];
        }
    };

    // getter
    public NodeCategory getNodeCategory() {
        return mNodeCategory;
    }

    public int getType() {
        return mType;
    }

    public int getGroup() {
        return mGroup;
    }

    public String getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public String getUuid() {
        return mUuid;
    }

    public String getManufacturer() {
        return mManufacturer;
    }

    public JSONObject getCapability(){
    	return mCapability;
    }

    public int getRegisterStatus(){
    	return mRegisterStatus;
    }

    public int getConnectionStatus(){
    	return mConnectionStatus;
    }

    public int getSuspendStatus(){
    	return mSuspendStatus;
    }

    public String getSupportApplication(){
    	return mSupportApplication;
    }


    // setter
    public void setSupportApplication(String supportApplication) {
        // Passing null removes SUPPORT_APPLICATION from the mirror, because org.json's put drops a
        // key whose value is null. A parceled copy then fails in readFromJson, since that key is
        // required there.
        mSupportApplication = supportApplication;

        String key = JsonKey.SUPPORT_APPLICATION.name();
        try {
            mNodeJsonObject.put(key, supportApplication);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void setRegisterStatus(int registerStatus) {
        // Updating the mirror as well as the field is what lets the new status travel through
        // writeToParcel.
        mRegisterStatus = registerStatus;
        putInt(JsonKey.REGISTER_STATUS.name(), registerStatus);
    }

    public void setSuspendStatus(int suspendStatus) {
        mSuspendStatus = suspendStatus;
        putInt(JsonKey.SUSPEND_STATUS.name(), suspendStatus);
    }

    public void setConnectionStatus(int connectionStatus) {
    	mConnectionStatus = connectionStatus;
    	putInt(JsonKey.CONNECTION_STATUS.name(), connectionStatus);
    }

    /**
     * Returns the live mirror; changes made to it are exactly what writeToParcel will send.
     */
    public JSONObject getNodeJsonObject() {
        return this.mNodeJsonObject;
    }

    public String getNodeJsonObjectString(){
    	return this.mNodeJsonObject.toString();
    }

    // other methods
    private void putInt(String name, int value) {
        // A JSONException is only printed, leaving the mirror without the new value while the
        // field already holds it.
        try {
            mNodeJsonObject.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void readFromParcel(Parcel in) {
        // Reads the one string that writeToParcel wrote; null or malformed text becomes
        // IllegalStateException.
        String jsonObjectString = in.readString();
        if (jsonObjectString == null) {
            throw new IllegalStateException("Deserialization exception. jsonObjectString is null");
        }

        try {
            JSONObject jsonObject = new JSONObject(jsonObjectString);
            readFromJson(jsonObject);
        } catch (JSONException e) {
            throw new IllegalStateException("Deserialization exception. jsonObjectString : " + jsonObjectString);
        }
    }

    private void readFromJson(JSONObject json){
    	if(json == null){
    		 throw new IllegalArgumentException("JsonObject param is null");
    	}

    	try {
	    	// All of these reads are required; the first missing or non-convertible key jumps
	    	// straight to the catch, leaving the fields read so far changed.
	    	mType = json.getInt(JsonKey.TYPE.name());
	    	mGroup = json.getInt(JsonKey.GROUP.name());
	    	mId = json.getString(JsonKey.ID.name());
	    	mName = json.getString(JsonKey.NAME.name());
	    	mUuid = json.getString(JsonKey.UUID.name());
	    	mManufacturer = json.getString(JsonKey.MANUFACTURER.name());
	    	mSupportApplication = json.getString(JsonKey.SUPPORT_APPLICATION.name());
	    	mRegisterStatus = json.getInt(JsonKey.REGISTER_STATUS.name());
	    	mConnectionStatus = json.getInt(JsonKey.CONNECTION_STATUS.name());
	    	mSuspendStatus = json.getInt(JsonKey.SUSPEND_STATUS.name());

	        // Linear match by value. If nothing matches, mNodeCategory keeps its current value,
	        // which is NOT_DEFINE on a new object: CATEGORY 2 gives APPLICATION, while 7 gives
	        // NOT_DEFINE. Because -1 also matches NOT_DEFINE, this path accepts categories that
	        // the explicit constructor rejects.
	        int nodeCategoryValue = json.getInt(JsonKey.CATEGORY.name());

	        NodeCategory[] nodeCategoryArray = NodeCategory.values();
	        for (NodeCategory nodeCategory : nodeCategoryArray) {    // value check
	            if (nodeCategory.value == nodeCategoryValue) {
	                mNodeCategory = nodeCategory;
	            }
	        }

            // The capability must be JSON object text, which matches buildJsonObject writing
            // mCapability.toString(), for example "{\"W\":{\"n\":3}}".
            String capabilityString = json.getString(JsonKey.CAPABILITY.name());
	        if (capabilityString == null) {
	            throw new IllegalStateException("Deserialization exception. capabilityString is null");
	        }

	        mCapability = new JSONObject(capabilityString);

	        // Assigned last, so the mirror is replaced only after every read and the capability
	        // parse have succeeded.
	        this.mNodeJsonObject = json;

    	}catch (JSONException e) {
            throw new IllegalStateException("Deserialization exception jsonObject : " + json.toString());
        }
    }


    private JSONObject buildJsonObject() {
        JSONObject jsonObject = null;

        try {
            jsonObject = new JSONObject();
            // Writes every JsonKey so that readFromJson, which requires all of them, can read the
            // result back.
            jsonObject.put(JsonKey.TYPE.name(), this.mType);
            jsonObject.put(JsonKey.GROUP.name(), this.mGroup);
            jsonObject.put(JsonKey.ID.name(), this.mId);
            jsonObject.put(JsonKey.NAME.name(), this.mName);
            jsonObject.put(JsonKey.UUID.name(), this.mUuid);
            jsonObject.put(JsonKey.MANUFACTURER.name(), this.mManufacturer);
            jsonObject.put(JsonKey.SUPPORT_APPLICATION.name(), this.mSupportApplication);
            jsonObject.put(JsonKey.REGISTER_STATUS.name(), this.mRegisterStatus);
            jsonObject.put(JsonKey.CONNECTION_STATUS.name(), this.mConnectionStatus);
            jsonObject.put(JsonKey.SUSPEND_STATUS.name(), this.mSuspendStatus);
            jsonObject.put(JsonKey.CATEGORY.name(), mNodeCategory.getIntValue());

            // Stored as a string, not as a nested object, which is why readFromJson uses getString
            // and then parses it.
            jsonObject.put(JsonKey.CAPABILITY.name(), mCapability.toString());
        } catch (JSONException e) {
            throw new IllegalStateException("Deserialization exception");
        }

        return jsonObject;
    }


    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // Flags are ignored and only the mirror is written, so a field a subclass changes directly
        // without updating mNodeJsonObject is not carried.
        out.writeString(mNodeJsonObject.toString());
    }

    public Node(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public String toString() {
        String nodeInfo = "mNodeCategory : " + mNodeCategory +
                ", Name : " + mName +
                ", id : " + mId +
                ", mType : " + mType +
                ", mUuid : " + mUuid +
                ", mGroup : " + mGroup +
                ", mManufacturer : " + mManufacturer +
                ", mRegisterStatus : " + mRegisterStatus +
                ", mConnectionStatus : " + mConnectionStatus +
                ", mSuspendStatus : " + mSuspendStatus +
                ", mCapability : " + mCapability.toString();
        return nodeInfo;
    }


    //get capability informations
    public JSONObject getJsonCapability(String key){
        // The value may be a nested object or a string holding JSON; either is read as a string
        // and parsed. With capability {"W":{"v":1}}, key "W" gives {"v":1}. With {"W":5}, "5"
        // fails to parse and emptyJson is returned.
        if(!mCapability.has(key)){
            return emptyJson;
        }

        try {
            String subJsonString = mCapability.getString(key);
            return new JSONObject(subJsonString);

        } catch (JSONException e) {
            e.printStackTrace();
            return emptyJson;
        }
    }

    public int getIntCapability(String key){
    	// -1 marks both a missing key and an unreadable value, so it cannot be told apart from a
    	// stored -1.
    	if(!mCapability.has(key)){
			return -1;
		}

		try {
			return mCapability.getInt(key);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public double getDoubleCapability(String key){
		// Same -1 sentinel as getIntCapability, returned as a double.
		if(!mCapability.has(key)){
			return -1;
		}

		try {
			return mCapability.getDouble(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public String getStringCapability(String key){
		// org.json's getString returns non-string values in their string form, so only a missing
		// key gives "".
		if(!mCapability.has(key)){
			return "";
		}

		try {
			return mCapability.getString(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}

	public boolean getBooleanCapability(String key) {
		// A missing key and a stored false both give false.
		if (!mCapability.has(key)) {
			return false;
		}

		try {
			return mCapability.getBoolean(key);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

	//get capability informations(for sub object)
	public JSONObject getSubJsonCapability(String key, String subKey){
		// Goes two levels deep. An empty parent, whether missing, unparseable or really {},
		// returns emptyJson before subKey is checked.
		JSONObject parentJsonObject = getJsonCapability(key);
		if(parentJsonObject.length() == 0){
			return emptyJson;
		}

        if(!parentJsonObject.has(subKey)){
			return emptyJson;
		}

		try {
			JSONObject subJsonObject = new JSONObject(parentJsonObject.getString(subKey));
			return subJsonObject;
		} catch (JSONException e) {
			e.printStackTrace();
			return emptyJson;
		}
	}

	public int getSubIntCapability(String key, String subKey){
		// With capability {"W":{"n":3}}, ("W","n") gives 3, while ("W","x") and ("Z","n") both
		// give -1.
		JSONObject parentJsonObject = getJsonCapability(key);
		if(parentJsonObject.length() == 0){
			return -1;
		}

        if(!parentJsonObject.has(subKey)){
			return -1;
		}

		try {
			return parentJsonObject.getInt(subKey);
			
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public double getSubDoubleCapability(String key, String subKey){
		// Same two-level lookup as getSubIntCapability, with -1 on any miss.
		JSONObject parentJsonObject = getJsonCapability(key);
		if(parentJsonObject.length() == 0){
			return -1;
		}
		
        if(!parentJsonObject.has(subKey)){
        	return -1;
		}
		
		try {
			return parentJsonObject.getDouble(subKey);
		} catch (JSONException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public String getSubStringCapability(String key, String subKey){
		// Same two-level lookup; a missing parent or subKey gives "".
		JSONObject parentJsonObject = getJsonCapability(key);
		if(parentJsonObject.length() == 0){
			return "";
		}
		
        if(!parentJsonObject.has(subKey)){
        	return "";
		}
		
		try {
			return parentJsonObject.getString(subKey);
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}

	public boolean getSubBooleanCapability(String key, String subKey){
		// Same two-level lookup; every miss gives false, the same as a stored false.
		JSONObject parentJsonObject = getJsonCapability(key);
		if(parentJsonObject.length() == 0){
			return false;
		}
		
        if(!parentJsonObject.has(subKey)){
        	return false;
		}
		
		try {
			return parentJsonObject.getBoolean(subKey);
		} catch (JSONException e) {
			e.printStackTrace();
			return false;
		}
	}

}
