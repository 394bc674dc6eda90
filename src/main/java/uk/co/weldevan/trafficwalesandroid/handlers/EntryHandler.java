package uk.co.weldevan.trafficwalesandroid.handlers;

import android.text.Html;

import com.mimminito.minimizeutils.xml.TagHandler;

import org.xml.sax.SAXException;

import uk.co.weldevan.trafficwalesandroid.common.CachedData;
import uk.co.weldevan.trafficwalesandroid.models.EntryModel;
import uk.co.weldevan.trafficwalesandroid.models.FeedModel;

/**
 * The entry handler reads the data from Entry elements.
 * Each instance holds its own entry model and child handlers.
 */
public class EntryHandler extends TagHandler
{
    // The models to hold the data we read from the XML file.
    private EntryModel mEntryModel = null;

    // The feed model held by the cached data singleton
    private FeedModel mFeedModel = CachedData.getInstance().getFeedModel();

    /**
     * Constructs the entry handler and registers a child handler for every entry field.
     */
    public EntryHandler()
    {
        // Each child handler is matched by tag name only, so every field tag name must be unique
        // among this entry's children; a second handler for the same name would compete for the
        // same element.
        super("entry");

        // Add all of the subhandlers to this handler
        addChildTagHandler(getTitleHandler());
        addChildTagHandler(getIDHandler());
        addChildTagHandler(getUpdatedHandler());
        addChildTagHandler(getFeedHandler());
        addChildTagHandler(getDirectionHandler());
        addChildTagHandler(getQualifierHandler());
        addChildTagHandler(getPriorityHandler());
        addChildTagHandler(getCategoryHandler());
        addChildTagHandler(getTypeHandler());
        addChildTagHandler(getImpactHandler());
        addChildTagHandler(getImpactTypeHandler());
        addChildTagHandler(getMessageHandler());
        addChildTagHandler(getMessageEnhHandler());
        addChildTagHandler(getReportedOnHandler());
        addChildTagHandler(getUpdatedOnHandler());
        addChildTagHandler(getDistanceHandler());
        addChildTagHandler(getTravelTimeHandler());
        addChildTagHandler(getRouteHandler());
        addChildTagHandler(getRoadHandler());
        addChildTagHandler(getPrimaryHandler());
        addChildTagHandler(getSecondaryHandler());
        addChildTagHandler(getPrimaryLatLonHandler());
        addChildTagHandler(getSecondaryLatLonHandler());
        addChildTagHandler(getValidityStartTimeHandler());
        addChildTagHandler(getValidityEndTimeHandler());
        addChildTagHandler(getSummaryHandler());
        addChildTagHandler(getGeoRSSPointHandler());
        addChildTagHandler(getGeoRSSLineHandler());
    }

    /**
     * Entry models are created for every entry.
     * @throws SAXException
     */
    @Override
    public void handleStartTag() throws SAXException
    {
        // A fresh model per entry start means field values never leak from one entry into the
        // next, and every child handler below writes into whichever model is current.
        mEntryModel = new EntryModel();
    }

    /**
     * On the end tag, entries whose ID starts with 'R' are added to the feed model as route
     * entries, all others as normal entries.
     * @throws SAXException
     */
    @Override
    public void handleEndTag() throws SAXException
    {
        // Routing by the first character of the ID needs the id element to have been read before
        // the end tag; with no id, or an empty one, this call fails rather than filing the entry.
        if (mEntryModel.getID().charAt(0) == 'R')
        {
            // Route entries are kept in a separate list on the shared feed model, so they never
            // appear among the normal entries.
            mFeedModel.addRouteEntry(mEntryModel);
        }
        else
        {
            mFeedModel.addEntry(mEntryModel);
        }
    }

    /**
     * The title handler
     * @return
     */
    private TagHandler getTitleHandler()
    {
        return new TagHandler("title")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                // Every field handler trims the text, so leading and trailing whitespace and
                // newlines from the XML layout never reach the model.
                mEntryModel.setTitle(characterData.trim());
            }
        };
    }

    /**
     * The ID handler
     * @return
     */
    private TagHandler getIDHandler()
    {
        return new TagHandler("id")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                // The ID stored here is what the end tag inspects to decide between route and
                // normal entries.
                mEntryModel.setID(characterData.trim());
            }
        };
    }

    /**
     * The updated handler
     * @return
     */
    private TagHandler getUpdatedHandler()
    {
        return new TagHandler("updated")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setUpdated(characterData.trim());
            }
        };
    }

    /**
     * The Feed handler
     * @return
     */
    private TagHandler getFeedHandler()
    {
        return new TagHandler("feed")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setFeed(characterData.trim());
            }
        };
    }

    /**
     * The Direction handler
     * @return
     */
    private TagHandler getDirectionHandler()
    {
        return new TagHandler("direction")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setDirection(characterData.trim());
            }
        };
    }

    /**
     * The qualifier handler
     * @return
     */
    private TagHandler getQualifierHandler()
    {
        return new TagHandler("qualifier")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setQualifier(characterData.trim());
            }
        };
    }

    /**
     * The Priority handler
     * @return
     */
    private TagHandler getPriorityHandler()
    {
        return new TagHandler("priority")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setPriority(characterData.trim());
            }
        };
    }

    /**
     * The Category handler
     * @return
     */
    private TagHandler getCategoryHandler()
    {
        return new TagHandler("category")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setCategory(characterData.trim());
            }
        };
    }

    /**
     * The Type handler
     * @return
     */
    private TagHandler getTypeHandler()
    {
        return new TagHandler("type")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setType(characterData.trim());
            }
        };
    }

    /**
     * The impact handler
     * @return
     */
    private TagHandler getImpactHandler()
    {
        return new TagHandler("impact")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setImpact(characterData.trim());
            }
        };
    }

    /**
     * The impact type handler
     * @return
     */
    private TagHandler getImpactTypeHandler()
    {
        return new TagHandler("impacttype")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setImpactType(characterData.trim());
            }
        };
    }

    /**
     * The message handler
     * @return
     */
    private TagHandler getMessageHandler()
    {
        return new TagHandler("message")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setMessage(characterData.trim());
            }
        };
    }

    /**
     * The Enhanced Message handler
     * Using <MESSAGEENH>2031</MESSAGEENH>
     * @return
     */
    private TagHandler getMessageEnhHandler()
    {
        return new TagHandler("messageenh")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setMessageEnh(characterData.trim());
            }
        };
    }

    /**
     * The Reported On handler
     * @return
     */
    private TagHandler getReportedOnHandler()
    {
        return new TagHandler("reportedon")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setReportedOn(characterData.trim());
            }
        };
    }

    /**
     * The Updated On handler
     * @return
     */
    private TagHandler getUpdatedOnHandler()
    {
        return new TagHandler("updatedon")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setUpdatedOn(characterData.trim());
            }
        };
    }

    /**
     * The Route handler
     * @return
     */
    private TagHandler getRouteHandler()
    {
        return new TagHandler("route")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setRoute(characterData.trim());
            }
        };
    }

    /**
     * The RoadHandler
     * @return
     */
    private TagHandler getRoadHandler()
    {
        return new TagHandler("road")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setRoad(characterData.trim());
            }
        };
    }

    /**
     * The primary handler
     * @return
     */
    private TagHandler getPrimaryHandler()
    {
        return new TagHandler("primary")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setPrimary(characterData.trim());
            }
        };
    }

    /**
     * The Secondary handler
     * @return
     */
    private TagHandler getSecondaryHandler()
    {
        return new TagHandler("secondary")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setSecondary(characterData.trim());
            }
        };
    }

    /**
     * The Primary Lat Lon handler
     * @return
     */
    private TagHandler getPrimaryLatLonHandler()
    {
        return new TagHandler("primarylatlon")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setPrimaryLatLon(characterData.trim());
            }
        };
    }

    /**
     * The Secondary Lat Lon handler
     * @return
     */
    private TagHandler getSecondaryLatLonHandler()
    {
        return new TagHandler("secondarylatlon")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setSecondaryLatLon(characterData.trim());
            }
        };
    }

    /**
     * The Validity start time handler.
     * Using <VALIDITYSTARTTIME>2031</VALIDITYSTARTTIME>
     * @return
     */
    private TagHandler getValidityStartTimeHandler()
    {
        return new TagHandler("validitystarttime")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setValidityStartTime(characterData.trim());
            }
        };
    }

    /**
     * The Validity end time handler.
     * Using <VALIDITYENDTIME>1</VALIDITYENDTIME>
     * @return
     */
    private TagHandler getValidityEndTimeHandler()
    {
        return new TagHandler("validityendtime")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setValidityEndTime(characterData.trim());
            }
        };
    }

    /**
     * The Summary handler
     * @return
     */
    private TagHandler getSummaryHandler()
    {
        return new TagHandler("summary")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                // The summary text is treated as HTML and flattened to plain text, so markup and
                // entities in the feed are turned into readable characters before storage.
                mEntryModel.setSummary(Html.fromHtml(characterData.trim()).toString());
            }
        };
    }

    /**
     * The Route GeoRSS point handler
     * Using <georss:point>51.496683, -3.208154</georss:point>
     * The tag is matched by its local name "point".
     * @return
     */
    private TagHandler getGeoRSSPointHandler()
    {
        // Because only the local name is matched, any child element named "point" is handled here
        // whatever its namespace prefix.
        return new TagHandler("point")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setGeoRSSPoint(characterData.trim());
            }
        };
    }

    /**
     * The Route GeoRSS line handler
     * Using <georss:line>51.496683, -3.208154 51.403825, -2.97569</georss:line>
     * @return
     */
    private TagHandler getGeoRSSLineHandler()
    {
        // The line value is kept as one trimmed string of coordinate pairs; splitting it into
        // points is left to the model or its users.
        return new TagHandler("line")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                mEntryModel.setGeoRSSLine(characterData.trim());
            }
        };
    }

    /**
     * The Distance handler.
     * Using <DISTANCE>7.3 Km</DISTANCE>
     * @return
     */
    private TagHandler getDistanceHandler()
    {
        return new TagHandler("distance")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                // The distance text keeps its unit, as in "7.3 Km", because it is stored as a
                // string rather than parsed into a number.
                mEntryModel.setRouteDistance(characterData.trim());
            }
        };
    }

    /**
     * The Travel time handler.
     * Using <TRAVELTIME>the ETA from start to END is between 5 - 7 Mins normal traffic conditions</TRAVELTIME>
     * @return
     */
    private TagHandler getTravelTimeHandler()
    {
        return new TagHandler("traveltime")
        {
            @Override
            public void handleCharacterData(String characterData) throws SAXException
            {
                // The travel time is a free-text sentence, so it is stored as given and never
                // converted to minutes.
                mEntryModel.setTravelTime(characterData.trim());
            }
        };
    }

}
