/*
 * Holds the signed-in user's ID, name and type, plus the lists of wards and dispensaries that user
 * delivers to.
 */
package com.mitario.marc.pts;

import java.util.LinkedList;
import java.util.List;

public class PTSUser {

    private String mUserID;
    private String mUserName;
    private Integer mUserType;
    /**
     * Starts as an empty list and has no setter. The getter returns this live list, so any caller
     * that adds to it changes the user's list.
     */
    private List<Ward> mDeliveryWards = new LinkedList<>();
    private List<Dispensary> mDeliveryDispensaries = new LinkedList<>();

    public PTSUser(String strUserID
            , String strUserName
            , Integer iUserType
            , List<Dispensary> DeliveryDispensaries
    )
    {
        mUserID = strUserID;
        mUserName = strUserName;
        mUserType = iUserType;
        // The caller's list object is stored as given, replacing the empty default.
        mDeliveryDispensaries = DeliveryDispensaries;
    }

    public Integer GetUserType() {
        return mUserType;
    }

    public void SetUserType(Integer mUserType) {
        this.mUserType = mUserType;
    }

    public String GetUserID() {
        return mUserID;
    }

    public void SetUserID(String mUserID) {
        this.mUserID = mUserID;
    }

    /**
     * A null or empty name is overwritten in the field with the error text, so later calls and
     * GetDisplayName return that text.
     */
    public String GetUserName() {
        if(mUserName == null || mUserName.equals(""))
        {
            mUserName = "ERROR! PLEASE REPORT THIS! ";
        }
        return mUserName;
    }

    public void SetUserName(String mUserName) {
        this.mUserName = mUserName;
    }

    /**
     * Returns the text before the first space: "First Last" gives "First", and the fallback error
     * text gives "ERROR!".
     */
    public String GetDisplayName()
    {
        // Return First Name only
        String strFirstName = GetUserName();
        if(strFirstName.contains(" "))
        {
           strFirstName = strFirstName.substring(0, strFirstName.indexOf(" "));
        }
        return strFirstName;
    }

    public List<Ward> GetDeliveryWards()
    {
        return mDeliveryWards;
    }

    public List<Dispensary> GetDeliveryDispensaries()
    {
        return mDeliveryDispensaries;
    }

}
