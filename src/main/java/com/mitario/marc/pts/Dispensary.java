package com.mitario.marc.pts;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.NtlmTransport;

//this class represents one dispensary (stored locally with a name and an ID)
public class Dispensary
{
    private String mDispensaryID;
    private String mDispensaryDesc;
    private List<DeliveryItem> mDeliveryItems = new LinkedList<DeliveryItem>();
    //flags which say whether this dispensary is being refreshed (asynctasks run); volatile, as other threads wait on them
    public volatile Boolean RefreshingWFC = false;
    public volatile Boolean RefreshingWFD = false;
    public volatile Boolean RefreshingWFHC = false;
    public volatile Boolean RefreshingWFHD = false;

    public Dispensary(String ID, String Desc)
    {
        SetDispensaryID(ID);
        SetDispensaryDesc(Desc);
    }

    /**
     * This returns the dispensary's own list, not a copy, so changes made through it change this
     * dispensary. The three filters below each build a new list.
     */
    public List<DeliveryItem> GetAllDeliveryItems()
    {
        return mDeliveryItems;
    }

    //returns the delivery items which have not been collected yet
    public List<DeliveryItem> GetAllDeliveryItemsWaitingForCollection()
    {
        List<DeliveryItem> result = new LinkedList<DeliveryItem>();
        for (DeliveryItem item : mDeliveryItems)
            if (item.GetCollectedBy() == null)
                result.add(item);
        return result;
    }

    //returns the delivery items which are collected but not yet delivered
    public List<DeliveryItem> GetAllDeliveryItemsWaitingForDelivery()
    {
        List<DeliveryItem> result = new LinkedList<DeliveryItem>();
        for (DeliveryItem item : mDeliveryItems)
            if (item.GetCollectedBy() != null && item.GetDeliveredBy() == null)
                result.add(item);
        return result;
    }

    //returns the delivery items which are both collected and delivered
    public List<DeliveryItem> GetAllDeliveryItemsDelivered()
    {
        List<DeliveryItem> result = new LinkedList<DeliveryItem>();
        for (DeliveryItem item : mDeliveryItems)
            if (item.GetCollectedBy() != null && item.GetDeliveredBy() != null)
                result.add(item);
        return result;
    }

    //just checks if any of the deliveryitems are currently refreshing their prescriptions
    public Boolean AnyPrescriptionsRefreshing()
    {
        for (DeliveryItem item : mDeliveryItems)
            if (item.RefreshingPrescriptions)
                return true;
        return false;
    }

    //runs the 2 AsyncTasks which load the delivery items of this dispensary
    //(the home delivery ones if this is the HOME dispensary)
    public void RefreshDeliveryItems()
    {
        try
        {
            // Only the exact ID "HOME" selects the home-delivery tasks; any other ID loads the
            // dispensary's own lists. A null ID throws here, the catch below swallows it, and no
            // task starts.
            if(!GetDispensaryID().equals("HOME")) //if not in FAR mode
            {
                // The flags are set here as well as in onPreExecute so a caller checking them
                // right after this method returns already sees true, before either task has begun.
                RefreshingWFC = true;
                RefreshingWFD = true;
                //call our AsyncTasks which will load prescriptions
                new GetPrescriptionsForCollection().execute(GetDispensaryID());
                new GetPrescriptionsForDelivery().execute(GetDispensaryID());
            }
            else //if in FAR mode
            {
                RefreshingWFHC = true;
                RefreshingWFHD = true;
                //call our AsyncTasks
                new GetWFCPrescriptionsForHomeDelivery().execute(GetDispensaryID());
                new GetWFDPrescriptionsForHomeDelivery().execute(GetDispensaryID());
            }
        }
        catch (Exception ex)
        {

        }
    }

    public String GetDispensaryID()
    {
        return mDispensaryID;
    }

    public void SetDispensaryID(String ID)
    {
        mDispensaryID = ID;
    }

    public String GetDispensaryDesc()
    {
        // Only this exact spelling is recapitalized. toString returns the stored text unchanged,
        // so anything that displays the object directly shows the original.
        if (mDispensaryDesc.equals("All my Dispensaries"))
            return "All My Dispensaries";
        else
            return mDispensaryDesc;
    }

    public void SetDispensaryDesc(String Desc)
    {
        mDispensaryDesc = Desc;
    }

    @Override
    public String toString()
    {
        return mDispensaryDesc;
    }

    //this AsyncTask runs the WebService method which loads the deliveryitems of WFC
    private class GetPrescriptionsForCollection extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            // This repeats the flag set in RefreshDeliveryItems, so starting the task directly
            // also marks the refresh.
            RefreshingWFC = true;
        }

        protected String doInBackground(String... Params)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());

            //WCF web-service call which returns all items in specified dispensary waiting for collection
            //and puts the results in a SoapObject
            SoapObject soapRequest = new SoapObject(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE(), "GetPrescriptionsForCollection");
            soapRequest.addProperty("strDispensary", Params[0]); //add parameters
            soapRequest.addProperty("UsingBags", prefs.getBoolean("UsingBags", false));

            //summon web-service call
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            // This tells ksoap2 to serialize the request the way a .NET (WCF) service expects.
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(soapRequest);
            String LoadResults;
            try
            {
                // An empty or unset DomainUsername selects the plain HTTP transport. Any other
                // value switches to NTLM with the stored password and domain.
                if (prefs.getString("DomainUsername", "").equals(""))
                //we are using standard server credentials therefore we will use a regular transport object
                {
                    // The 30000 ms timeout applies to the list call; the per-prescription address
                    // calls below use 6000 ms.
                    HttpTransportSE httpTransport = new HttpTransportSE(prefs.getString("WebServiceURL", ""), 30000);
                    // The SOAP action is the namespace joined directly to the method name, so the
                    // namespace must already end with its separator.
                    httpTransport.call(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE() + "GetPrescriptionsForCollection", soapEnvelope);
                } else
                //we are using 3rd party server credentials therefore we will use NTLM authentication
                {
                    NtlmTransport ntlmTransport = new NtlmTransport(prefs.getString("WebServiceURL", ""), 30000);
                    ntlmTransport.setCredentials(prefs.getString("DomainUsername", ""), prefs.getString("DomainPassword", ""), prefs.getString("DomainName", ""), "");
                    ntlmTransport.call(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE() + "GetPrescriptionsForCollection", soapEnvelope);
                }
                //put results of service call in a string the same way they came back
                LoadResults = soapEnvelope.getResponse().toString();
            } catch (Exception ex)
            {
                // A failure counts as "Timeout" only if the exception's text contains "timeout" in
                // any case; every other failure becomes "Exception".
                if (ex.toString().toLowerCase().contains("timeout"))
                    LoadResults = "Timeout";
                else
                    LoadResults = "Exception";
            }

            if (!LoadResults.equals("Exception") && !LoadResults.equals("Timeout"))
            {
                // Only this task clears the list. The delivery task replaces only the items
                // already collected on the server, so what the list holds after a refresh depends
                // on which of the two tasks finishes its parsing first. On "Timeout" or
                // "Exception" the clear is skipped and the previous items stay.
                mDeliveryItems.clear(); //clear old delivery items from previous refresh

                //only parse the results if there was no error on the server
                if (!LoadResults.contains("WasError=true"))
                {
                    //trim start of string before our results (leftover from SOAP)
                    LoadResults = LoadResults.replace("; ", ";");
                    LoadResults = LoadResults.replace("ReturnMessage=","");
                    LoadResults = LoadResults.replace("WasError=","");
                    // Worked example: "anyType{ReturnMessage=r1\nr2\n; WasError=false; }" becomes
                    // "anyType{r1\nr2\n;false;}" after the replaces, then "r1\nr2\n;false;}" after
                    // this line and "r1\nr2\n;false" after the next. Without a "{" the indexOf
                    // gives -1 and the whole string is kept; without a ";" the next substring
                    // throws.
                    LoadResults = LoadResults.substring(LoadResults.indexOf("{") + 1);
                    LoadResults = LoadResults.substring(0, LoadResults.lastIndexOf(";"));

                    //new line is record separator
                    String[] strLines = LoadResults.split("\n");

                    // The last element of the split is never parsed. In the example above it is
                    // ";false", the leftover of the WasError property, so only "r1" and "r2"
                    // become records.
                    for (int i = 0; i < strLines.length - 1; i++)
                    {
                        // Each record needs at least seven '|'-separated fields, and field 6 must
                        // parse as an int. Otherwise this background call throws and the loop
                        // stops partway through.
                        String[] strFields = strLines[i].split("\\|");

                        //is this prescription collected already (yes if field is '1', 0 otherwise)
                        Boolean bAlreadyCollectedOnServer = false;
                        if(strFields[5].equals("1"))
                            bAlreadyCollectedOnServer = true;

                        // Rows for "HOME" are skipped here because the home-delivery tasks load
                        // those separately.
                        if(!strFields[2].equals("HOME")) //only create delivery item if we are not in FAR mode (ie this item is not for home delivery)
                        {
                            DeliveryItem current = new DeliveryItem(strFields[0], strFields[1], strFields[2], strFields[3], strFields[4], bAlreadyCollectedOnServer, Integer.parseInt(strFields[6]), false, false, mDispensaryID);
                            // Whatever field 5 held, items from this call always end up marked as
                            // not collected on the server.
                            current.SetIsAlreadyCollectedOnServer(false);
                            mDeliveryItems.add(current); //add current DeliveryItem to our dispensary object
                        }
                    }
                }
            }
            return LoadResults;
        }

        protected void onPostExecute(String Result)
        {
            // onPostExecute runs on the UI thread after doInBackground returns, whatever the
            // outcome, so the flag never stays set after a failed call.
            RefreshingWFC = false;
        }
    }

    //this AsyncTask runs the WebService method which loads the deliveryitems of WFD
    private class GetPrescriptionsForDelivery extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            RefreshingWFD = true;
        }

        protected String doInBackground(String... Params)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());

            //WCF web-service call to return all prescriptions in specified dispensary waiting for delivery
            //and puts the results in a SoapObject
            SoapObject soapRequest = new SoapObject(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE(), "GetPrescriptionsForDelivery");
            soapRequest.addProperty("strDispensary", Params[0]); //add parameters
            soapRequest.addProperty("UsingBags", prefs.getBoolean("UsingBags", false));
            // Unlike the collection call, this request also sends the current user's name.
            soapRequest.addProperty("strUserDesc", ((MyApp) MyApp.GET_APP_CONTEXT()).GET_PTS_USER().GetUserName());

            //summon web-service call
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(soapRequest);
            String LoadResults;
            try
            {
                if (prefs.getString("DomainUsername", "").equals(""))
                //we are using standard server credentials therefore we will use a regular transport object
                {
                    HttpTransportSE httpTransport = new HttpTransportSE(prefs.getString("WebServiceURL", ""), 30000);
                    httpTransport.call(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE() + "GetPrescriptionsForDelivery", soapEnvelope);
                } else
                //we are using 3rd party server credentials therefore we will use NTLM authentication
                {
                    NtlmTransport ntlmTransport = new NtlmTransport(prefs.getString("WebServiceURL", ""), 30000);
                    ntlmTransport.setCredentials(prefs.getString("DomainUsername", ""), prefs.getString("DomainPassword", ""), prefs.getString("DomainName", ""), "");
                    ntlmTransport.call(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE() + "GetPrescriptionsForDelivery", soapEnvelope);
                }
                //put results of service call in a string the same way they came back
                LoadResults = soapEnvelope.getResponse().toString();
            } catch(Exception ex)
            {
                if (ex.toString().toLowerCase().contains("timeout"))
                    LoadResults = "Timeout";
                else
                    LoadResults = "Exception";
            }

            if(!LoadResults.equals("Exception") && !LoadResults.equals("Timeout"))
            {
                // The previous refresh's items from this call are still here when the collection
                // call failed and skipped its clear, so they are dropped before the new ones come.
                for (Iterator<DeliveryItem> it = mDeliveryItems.iterator(); it.hasNext(); )
                    if (it.next().GetIsAlreadyCollectedOnServer())
                        it.remove();

                //only parse the results if there was no error on the server
                if (!LoadResults.contains("WasError=true")) {
                    //trim start of string before our results (leftover from SOAP)
                    LoadResults = LoadResults.replace("; ", ";");
                    LoadResults = LoadResults.replace("ReturnMessage=", "");
                    LoadResults = LoadResults.replace("WasError=", "");
                    LoadResults = LoadResults.substring(LoadResults.indexOf("{") + 1);
                    LoadResults = LoadResults.substring(0, LoadResults.lastIndexOf(";"));

                    //new line is record separator
                    String[] strLines = LoadResults.split("\n");

                    for (int i = 0; i < strLines.length - 1; i++) {
                        String[] strFields = strLines[i].split("\\|");

                        //is this prescription collected already (yes if field is '1', 0 otherwise)
                        Boolean bAlreadyCollectedOnServer = false;
                        if (strFields[5].equals("1"))
                            bAlreadyCollectedOnServer = true;

                        if(!strFields[2].equals("HOME")) //only create delivery item if we are not in FAR mode (ie this item is not for home delivery)
                        {
                            DeliveryItem current = new DeliveryItem(strFields[0], strFields[1], strFields[2], strFields[3], strFields[4], bAlreadyCollectedOnServer, Integer.parseInt(strFields[6]), true, false, mDispensaryID);
                            //we set time collected to dummy date (01/12/1986) and a non-null 'collected by' to mark it as collected
                            SimpleDateFormat ft = new SimpleDateFormat("dd/MM/yyyy");
                            Date d;
                            try
                            {
                                d = ft.parse("01/12/1986");
                                current.SetTimeCollected(d);
                                current.SetCollectedBy("0");
                            } catch (ParseException ex)
                            {

                            }
                            // Items from this call are always marked as collected on the server,
                            // whatever field 5 held.
                            current.SetIsAlreadyCollectedOnServer(true);
                            mDeliveryItems.add(current); //add current DeliveryItem to our dispensary object
                        }
                    }
                }
            }
            return LoadResults;
        }

        protected void onPostExecute(String Result)
        {
            RefreshingWFD = false;
        }
    }

    //(FAR mode) this AsyncTask runs the WebService method which loads the deliveryitems of WFC
    private class GetWFCPrescriptionsForHomeDelivery extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            RefreshingWFHC = true;
        }

        protected String doInBackground(String... Params)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());

            //WCF web-service call which returns all home delivery items waiting for collection
            //and puts the results in a SoapObject
            SoapObject soapRequest = new SoapObject(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE(), "GetPrescriptionDetailsForBagOrWard");
            //add parameters
            //HOME is special dispensary ID for FAR mode and needs to be passed to server
            soapRequest.addProperty("BagOrWardID", "HOME");
            soapRequest.addProperty("isBag", false);
            // Both home tasks call the same method for "HOME"; only this flag separates the
            // collection list from the delivery list.
            soapRequest.addProperty("isCollection", true); //we are talking collection not delivery

            //summon web-service call
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(soapRequest);
            String LoadResults;
            try
            {
                if (prefs.getString("DomainUsername", "").equals(""))
                //we are using standard server credentials therefore we will use a regular transport object
                {
                    HttpTransportSE httpTransport = new HttpTransportSE(prefs.getString("WebServiceURL", ""), 30000);
                    httpTransport.call(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE() + "GetPrescriptionDetailsForBagOrWard", soapEnvelope);
                } else
                //we are using 3rd party server credentials therefore we will use NTLM authentication
                {
                    NtlmTransport ntlmTransport = new NtlmTransport(prefs.getString("WebServiceURL", ""), 30000);
                    ntlmTransport.setCredentials(prefs.getString("DomainUsername", ""), prefs.getString("DomainPassword", ""), prefs.getString("DomainName", ""), "");
                    ntlmTransport.call(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE() + "GetPrescriptionDetailsForBagOrWard", soapEnvelope);
                }
                //put results of service call in a string the same way they came back
                LoadResults = soapEnvelope.getResponse().toString();
            } catch (Exception ex)
            {
                if (ex.toString().toLowerCase().contains("timeout"))
                    return "Timeout";
                else
                    return "Exception";
            }

            // This clear runs only after the call itself succeeded but before the server error
            // check. A server-side error therefore empties the list, while a transport failure
            // leaves the old items in place.
            mDeliveryItems.clear(); //clear old delivery items from previous refresh

            //if there was an error on the server, stop here
            if (LoadResults.contains("WasError=true"))
            {
                return "Error";
            }
            else
            {
                //trim start of string before our results (leftover from SOAP)
                LoadResults = LoadResults.replace("; ", ";");
                LoadResults = LoadResults.replace("ReturnMessage=", "");
                LoadResults = LoadResults.replace("WasError=", "");
                LoadResults = LoadResults.substring(LoadResults.indexOf("{") + 1);
                LoadResults = LoadResults.substring(0, LoadResults.lastIndexOf(";"));

                //new line is record separator
                String[] strLines = LoadResults.split("\n");

                for (int i = 0; i < strLines.length - 1; i++)
                {
                    String[] strFields = strLines[i].split("\\|");

                    //an empty second field means this line is a prescription,
                    //otherwise it is a note for the prescription whose ID is in the second field
                    if(strFields[1].equals("")) //looks like a prescription
                    {
                        // Field 0 must be an int prescription ID and field 2 is the text given to
                        // the Prescription.
                        Prescription newPres = new Prescription(Integer.parseInt(strFields[0]), strFields[2]);

                        //get prescriptions delivery address
                        SoapObject soapAddressRequest = new SoapObject(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE(), "GetPrescriptionDeliveryAddress");
                        // One extra address call is made for every prescription line, so the
                        // refresh time grows with the number of prescriptions.
                        soapAddressRequest.addProperty("PrescriptionID", strFields[0]);

                        //summon web-service call
                        SoapSerializationEnvelope soapAddressEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        soapAddressEnvelope.dotNet = true;
                        soapAddressEnvelope.setOutputSoapObject(soapAddressRequest);
                        String strAddressResults;
                        try
                        {
                            //regular transport object
                            if(prefs.getString("DomainUsername", "").equals(""))
                            {
                                HttpTransportSE httpAddressTransport = new HttpTransportSE(prefs.getString("WebServiceURL", ""), 6000);
                                httpAddressTransport.call(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE() + "GetPrescriptionDeliveryAddress", soapAddressEnvelope);
                            }
                            else //NTLM transport object
                            {
                                NtlmTransport ntlmAddressTransport = new NtlmTransport(prefs.getString("WebServiceURL", ""), 6000);
                                ntlmAddressTransport.setCredentials(prefs.getString("DomainUsername", ""), prefs.getString("DomainPassword", ""), prefs.getString("DomainName", ""), "");
                                ntlmAddressTransport.call(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE() + "GetPrescriptionDeliveryAddress", soapAddressEnvelope);
                            }

                            strAddressResults = soapAddressEnvelope.getResponse().toString();

                            String strAddress = "";
                            // Any response without the "Delivery Address: " prefix gets the same
                            // placeholder text, so all such prescriptions are grouped into a
                            // single delivery item.
                            if(strAddressResults.contains("Delivery Address: "))
                                strAddress = strAddressResults.replace("Delivery Address: ", "");
                            else
                                strAddress = "No delivery address added yet."; //default value for unknown

                            //now add prescription to correct delivery item (if it is new delivery set new address found)
                            Boolean bAddedToDelivery = false;
                            for(DeliveryItem current : mDeliveryItems) //look for existing delivery item with same delivery address
                            {
                                // Only items not collected on the server are matched, which keeps
                                // collection groups apart from the delivery groups built by the
                                // other home task with the same address. The loop does not stop at
                                // the first match, so a prescription is added to every matching
                                // item.
                                if(current.GetDeliveryAddress().equals(strAddress)  && current.GetIsAlreadyCollectedOnServer() == false) //check if same
                                {
                                    current.GetPrescriptions().add(newPres);
                                    bAddedToDelivery = true;
                                }
                            }

                            // With no matching item, each distinct address starts its own "HOME"
                            // item. For example, three prescriptions sharing one address produce
                            // one item holding all three.
                            if(!bAddedToDelivery) //this is a new delivery item which is not yet collected on the server
                            {
                                //create HOME delivery item
                                DeliveryItem newDelivery = new DeliveryItem("", "", "HOME", "Home Delivery", "HOME", true, 0, false, false, mDispensaryID); //set dispid to HOME for future processing
                                //add new prescription to delivery item
                                newDelivery.GetPrescriptions().add(newPres);
                                newDelivery.SetIsAlreadyCollectedOnServer(false);
                                newDelivery.SetIsAlreadyDeliveredOnServer(false);
                                newDelivery.SetDeliveryAddress(strAddress); //assign delivery address
                                mDeliveryItems.add(newDelivery);
                            }
                        }
                        catch (Exception ex)
                        {
                            // A failed address lookup ends the whole task. Items built from
                            // earlier lines stay in the list and later lines, including their
                            // notes, are not read.
                            if (ex.toString().toLowerCase().contains("timeout"))
                                return "Timeout";
                            else
                                return "Exception";
                        }
                    }
                    else //looks like notes field
                    {
                        // A note only reaches a prescription that is already in the list, so it
                        // must come after its prescription line; a note with no matching ID is
                        // dropped. Field 1 must parse as an int.
                        for (DeliveryItem current : mDeliveryItems) //look for existing prescription with strFields[1]
                        {
                            for (Prescription currentPres : current.GetPrescriptions())
                            {
                                // The note is added to every prescription with this ID in any
                                // delivery item.
                                if(currentPres.GetID() == Integer.parseInt(strFields[1]))
                                {
                                    currentPres.Notes.add(strFields[2]); //allow multiple notes for each prescription by adding to an array
                                }
                            }
                        }
                    }
                }
            }
            return "Done";
        }

        protected void onPostExecute(String Result)
        {
            // This runs whatever the result string was, so the flag is cleared after a timeout or
            // error too.
            RefreshingWFHC = false;
        }
    }

    //(FAR mode) this AsyncTask runs the WebService method which loads the deliveryitems of WFD
    private class GetWFDPrescriptionsForHomeDelivery extends AsyncTask<String, Void, String>
    {
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

            RefreshingWFHD = true;
        }

        protected String doInBackground(String... Params)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApp.GET_APP_CONTEXT());

            //WCF web-service call which returns all home delivery items waiting for delivery
            //and puts the results in a SoapObject
            SoapObject soapRequest = new SoapObject(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE(), "GetPrescriptionDetailsForBagOrWard");
            //add parameters
            //HOME is special dispensary ID for FAR mode and needs to be passed to server
            soapRequest.addProperty("BagOrWardID", "HOME");
            soapRequest.addProperty("isBag", false);
            soapRequest.addProperty("isCollection", false); //we are talking delivery not collection

            //summon web-service call
            SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
            soapEnvelope.dotNet = true;
            soapEnvelope.setOutputSoapObject(soapRequest);
            String LoadResults;
            try
            {
                if (prefs.getString("DomainUsername", "").equals(""))
                {
                    //we are using standard server credentials therefore we will use a regular transport object
                    HttpTransportSE httpTransport = new HttpTransportSE(prefs.getString("WebServiceURL", ""), 30000);
                    httpTransport.call(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE() + "GetPrescriptionDetailsForBagOrWard", soapEnvelope);
                } else
                //we are using 3rd party server credentials therefore we will use NTLM authentication
                {
                    NtlmTransport ntlmTransport = new NtlmTransport(prefs.getString("WebServiceURL", ""), 30000);
                    ntlmTransport.setCredentials(prefs.getString("DomainUsername", ""), prefs.getString("DomainPassword", ""), prefs.getString("DomainName", ""), "");
                    ntlmTransport.call(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE() + "GetPrescriptionDetailsForBagOrWard", soapEnvelope);
                }
                //put results of service call in a string the same way they came back
                LoadResults = soapEnvelope.getResponse().toString();
            } catch (Exception ex)
            {
                if (ex.toString().toLowerCase().contains("timeout"))
                    return "Timeout";
                else
                    return "Exception";
            }

            // As in the plain delivery task, the previous refresh's items from this call are
            // dropped first, in case the collection call failed and skipped its clear.
            for (Iterator<DeliveryItem> it = mDeliveryItems.iterator(); it.hasNext(); )
                if (it.next().GetIsAlreadyCollectedOnServer())
                    it.remove();

            //if there was an error on the server, stop here
            if (LoadResults.contains("WasError=true"))
            {
                return "Error";
            }
            else
            {
                //trim start of string before our results (leftover from SOAP)
                LoadResults = LoadResults.replace("; ", ";");
                LoadResults = LoadResults.replace("ReturnMessage=", "");
                LoadResults = LoadResults.replace("WasError=", "");
                LoadResults = LoadResults.substring(LoadResults.indexOf("{") + 1);
                LoadResults = LoadResults.substring(0, LoadResults.lastIndexOf(";"));

                //new line is record separator
                String[] strLines = LoadResults.split("\n");

                for (int i = 0; i < strLines.length - 1; i++)
                {
                    String[] strFields = strLines[i].split("\\|");

                    //an empty second field means this line is a prescription,
                    //otherwise it is a note for the prescription whose ID is in the second field
                    if(strFields[1].equals("")) //looks like a prescription
                    {
                        Prescription newPres = new Prescription(Integer.parseInt(strFields[0]), strFields[2]);

                        //get prescriptions delivery address
                        SoapObject soapAddressRequest = new SoapObject(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE(), "GetPrescriptionDeliveryAddress");
                        soapAddressRequest.addProperty("PrescriptionID", strFields[0]);

                        //summon web-service call
                        SoapSerializationEnvelope soapAddressEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
                        soapAddressEnvelope.dotNet = true;
                        soapAddressEnvelope.setOutputSoapObject(soapAddressRequest);
                        String strAddressResults;
                        try
                        {
                            if(prefs.getString("DomainUsername", "").equals("")) //regular transport object
                            {
                                HttpTransportSE httpAddressTransport = new HttpTransportSE(prefs.getString("WebServiceURL", ""), 6000);
                                httpAddressTransport.call(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE() + "GetPrescriptionDeliveryAddress", soapAddressEnvelope);
                            }
                            else //NTLM transport object
                            {
                                NtlmTransport ntlmAddressTransport = new NtlmTransport(prefs.getString("WebServiceURL", ""), 6000);
                                ntlmAddressTransport.setCredentials(prefs.getString("DomainUsername", ""), prefs.getString("DomainPassword", ""), prefs.getString("DomainName", ""), "");
                                ntlmAddressTransport.call(((MyApp) MyApp.GET_APP_CONTEXT()).GET_WSDL_TARGET_NAMESPACE() + "GetPrescriptionDeliveryAddress", soapAddressEnvelope);
                            }

                            strAddressResults = soapAddressEnvelope.getResponse().toString();
                            String strAddress = "";
                            if(strAddressResults.contains("Delivery Address: "))
                                strAddress = strAddressResults.replace("Delivery Address: ", "");
                            else
                                strAddress = "No delivery address added yet."; //default value for unknown

                            //now add prescription to correct delivery item (if it is new delivery set new address found)
                            Boolean bAddedToDelivery = false;
                            for(DeliveryItem current : mDeliveryItems) //look for existing delivery item with same delivery address
                            {
                                // Here only items already collected on the server are matched, so
                                // delivery groups stay separate from collection groups with the
                                // same address.
                                if(current.GetDeliveryAddress().equals(strAddress)  && current.GetIsAlreadyCollectedOnServer() == true) //check if same
                                {
                                    current.GetPrescriptions().add(newPres);
                                    bAddedToDelivery = true;
                                }
                            }

                            // Each new item gets the same dummy collection date and non-null
                            // 'collected by' as in the plain delivery task, so it counts as
                            // waiting for delivery.
                            if(!bAddedToDelivery) //this is a new delivery item which is already collected on the server
                            {
                                //create HOME delivery item
                                DeliveryItem newDelivery = new DeliveryItem("", "", "HOME", "Home Delivery", "HOME", true, 0, true, false, mDispensaryID); //set dispid to HOME for future processing
                                //add new prescription to delivery item
                                newDelivery.GetPrescriptions().add(newPres);
                                newDelivery.SetIsAlreadyCollectedOnServer(true);
                                newDelivery.SetIsAlreadyDeliveredOnServer(false);
                                newDelivery.SetDeliveryAddress(strAddress); //assign delivery address
                                //we set time collected to dummy date (01/12/1986) and a non-null 'collected by' to mark it as collected
                                SimpleDateFormat ft = new SimpleDateFormat("dd/MM/yyyy");
                                Date d;
                                try
                                {
                                    d = ft.parse("01/12/1986");
                                    newDelivery.SetTimeCollected(d);
                                    newDelivery.SetCollectedBy("0");
                                } catch (ParseException ex) {}
                                mDeliveryItems.add(newDelivery);
                            }
                        }
                        catch (Exception ex)
                        {
                            // As in the collection task, a failed address lookup ends the task
                            // with the items parsed so far left in the list.
                            if (ex.toString().toLowerCase().contains("timeout"))
                                return "Timeout";
                            else
                                return "Exception";
                        }
                    }
                    else //looks like notes field
                    {
                        for (DeliveryItem current : mDeliveryItems) //look for existing prescription with strFields[1]
                        {
                            for (Prescription currentPres : current.GetPrescriptions())
                            {
                                if(currentPres.GetID() == Integer.parseInt(strFields[1])) currentPres.Notes.add(strFields[2]); //allow multiple notes for each prescription by adding to an array
                            }
                        }
                    }
                }
            }
            return "Done";
        }

        protected void onPostExecute(String Result)
        {
            RefreshingWFHD = false;
        }
    }
}
