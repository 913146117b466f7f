/*
 * Holds the styling values a story reader draws with, starting from built-in defaults that JSON
 * stylesheet sections then overwrite piece by piece. Each override method reads one section
 * through safeGet and assigns a field only when its key yields a value, so keys that are absent
 * leave the current value in place. The cover, reader and message methods write separate sets of
 * fields, so they can be called in any order, and calling one again changes only the keys present
 * in the new JSON. Font names are normalised to lowercase underscore form and color strings become
 * ARGB ints. getCharacterColor then hands out the character palette by index.
 */
package com.solbemex.storystylesheet

import android.content.Context
import android.graphics.Color
import android.util.Log
import androidx.core.graphics.ColorUtils
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import java.util.Locale

class StoryStylesheet  {
    /**
     * Empty constructor: every style starts from its field initializer until an override method
     * runs.
     */
    constructor(){ }

    /**
     * Reads cover.title and cover.author; each can carry a fontName and a nested
     * titleView.fontSize.
     */
    fun overrideCoverFrameConfiguration(json: JsonObject)
    {
        safeGet(json,"cover")?.asJsonObject?.let { coverStyleSheet ->
            safeGet(coverStyleSheet, "title")?.asJsonObject?.let { titleFont ->
                safeGet(titleFont,"fontName")?.asString?.let {
                    // Font names are normalised the same way throughout, e.g.
                    // "SanFranciscoText-Semibold" becomes "sanfranciscotext_semibold" and then
                    // "sfprotext_semibold".
                    coverTitleFont = it.replace("-","_").lowercase().replace("sanfrancisco","sfpro")
                }
                safeGet(titleFont,"titleView")?.asJsonObject?.let { titleView ->
                    safeGet(titleView,"fontSize")?.let {
                        coverTileSize = it.asFloat
                    }
                }
            }

            safeGet(coverStyleSheet, "author")?.asJsonObject?.let { authorFont ->
                safeGet(authorFont,"fontName")?.asString?.let {
                    coverAuthorFont = it.replace("-","_").lowercase().replace("sanfrancisco","sfpro")
                }
                safeGet(authorFont,"titleView")?.asJsonObject?.let { titleView ->
                    safeGet(titleView,"fontSize")?.let {
                        coverAuthorSize = it.asFloat
                    }
                }
            }
        }
    }
    /**
     * Reads top-level reader keys plus the optional endMatter object. Color.parseColor throws
     * IllegalArgumentException on a string it cannot parse, and that aborts the remaining
     * assignments.
     */
    fun overrideReaderConfiguration(json: JsonObject)
    {
        Log.d("Stylesheet","Reader config")
        safeGet(json,"layout")?.asString?.let {
            // Any unrecognised layout string falls to LEFT_RIGHT, the same as "left-right". NORMAL
            // is kept only when the key is absent.
            when(it)
            {
                "normal" -> layout = LayoutType.NORMAL
                "dzuma" -> layout = LayoutType.DZUMA
                "left-right" -> layout = LayoutType.LEFT_RIGHT
                else -> layout = LayoutType.LEFT_RIGHT
            }
        }
        safeGet(json,"backgroundColor")?.asString?.let {
            backgroundColor  = Color.parseColor(it)
        }
        safeGet(json,"shouldUseBackgroundImage")?.let{
            shouldUseBackgroundImage  = it.asBoolean
        }

        safeGet(json,"tapAnywhereTutorialColor")?.asString?.let {
            tapAnywhereTutorialColor  = Color.parseColor(it)
        }
        safeGet(json,"tapAnywhereTutorialFontName")?.asString?.let {
            tapAnywhereTutorialFont = it.replace("-","_").lowercase().replace("sanfrancisco","sfpro")
        }

        safeGet(json,"dzumaColorViewWidth")?.let {
            dzumaColorViewWidth = it.asFloat
        }
        safeGet(json,"dzumaColorViewSpacing")?.let {
            dzumaColorViewSpacing = it.asFloat
        }

        // Only the three text colors are read from endMatter here.
        val endMatter = safeGet(json,"endMatter")?.asJsonObject
        endMatter?.let{
            safeGet(it,"titleTextColor")?.asString?.let {
                endMatterTitleTextColor = Color.parseColor(it)
            }
            safeGet(it,"writtenByTextColor")?.asString?.let {
                endMatterWrittenByTextColor = Color.parseColor(it)
            }
            safeGet(it,"authorTextColor")?.asString?.let {
                endMatterAuthorTextColor = Color.parseColor(it)
            }
        }
    }

    /**
     * Reads the messages object. Per-character or per-message styles are arrays, and a single JSON
     * value is wrapped into a one-element array.
     */
    fun overrideMessageConfiguration(json: JsonObject)
    {
        Log.d("Stylesheet","Message config")
        safeGet(json,"messages")?.asJsonObject?.let{ messages ->
            safeGet(messages,"alternateAlignment")?.let {
                messagesAlternateAlignment = it.asBoolean
            }

            // asJsonArray throws if backgroundColors is present but is not an array.
            val array = safeGet(messages,"backgroundColors")?.asJsonArray
            array?.let {
                // The let block returns Unit, never null, so the backgroundColor fallback runs
                // only when backgroundColors is missing. An empty array keeps the previous colors
                // and also skips the fallback.
                if( it.size() > 0  ){ messagesBackgroundColors = it.map {
                    // Every color in the array gets the same backgroundColorOpacity, which
                    // replaces its own alpha.
                    parseColorWithAlpha(it.asString,safeGet(messages,"backgroundColorOpacity"))
                }.toTypedArray()
                }
            }?: kotlin.run {
                val colorString = safeGet(messages,"backgroundColor")?.asString
                colorString?.let{
                    messagesBackgroundColors = arrayOf(parseColorWithAlpha(it,safeGet(messages,"backgroundColorOpacity")))
                }

            }
            val colorsArray = safeGet(messages,"textColors")?.asJsonArray
            colorsArray?.let{
                // Empty arrays are ignored so the palettes never become empty through this path.
                if( it.size() > 0 )messagesTextColors = it.map {
                    Color.parseColor(it.asString)
                }.toTypedArray()
            }
            val colorsCharArray = safeGet(messages,"characterColors")?.asJsonArray
            colorsCharArray?.let{
                if( it.size() > 0 )messagesCharacterColors = it.map {
                    Color.parseColor(it.asString)
                }.toTypedArray()
            }
            safeGet(messages,"senderPosition")?.asString?.let {
                // The string is uppercased with the default locale and must then match a
                // SenderLabelPosition constant name exactly, otherwise valueOf throws
                // IllegalArgumentException.
                messagesSenderLabelPosition = SenderLabelPosition.valueOf(it.uppercase(Locale.getDefault()))
            }
            val padding = safeGet(messages,"padding")?.asJsonObject
            padding?.let{
                messagesPadding = parseInsets(it)
            }
            safeGet(messages,"shouldUseBorderImages")?.let {
                shouldUseBorderImages = it.asBoolean
            }

            safeGet(messages,"bubbleImages")?.let {
                val gson = Gson()
                // Gson maps the whole bubbleImages object onto a fresh BubbleImages, replacing the
                // previous instance rather than merging into it.
                messagesBubbleImageNames = gson.fromJson<BubbleImages>(it, BubbleImages::class.java)
            }

            safeGet(messages,"borderColor")?.asString?.let{
                messagesBorderColor = Color.parseColor(it)
            }



            safeGet(messages,"senderFontName")?.let{
                // senderFontName accepts either a JSON array or a single string. Each entry gets
                // the same font-name normalisation as the cover fonts.
                if( it is JsonArray )
                {
                    messagesSenderFontNames = it.map { it.asString.replace("-","_").lowercase().replace("sanfrancisco","sfpro") }.toTypedArray()
                }else{
                    messagesSenderFontNames = arrayOf(it.asString.replace("-","_").lowercase().replace("sanfrancisco","sfpro"))
                }
            }
            safeGet(messages,"senderFontSize")?.let{
                if( it is JsonArray )
                {
                    messagesSenderFontSizes = it.map { it.asFloat }.toTypedArray()
                }else{
                    messagesSenderFontSizes = arrayOf(it.asFloat)
                }
            }

            safeGet(messages,"textFontName")?.let{
                if( it is JsonArray )
                {
                    messagesTextFontNames = it.map { it.asString.replace("-","_").lowercase().replace("sanfrancisco","sfpro") }.toTypedArray()
                }else{
                    messagesTextFontNames = arrayOf(it.asString.replace("-","_").lowercase().replace("sanfrancisco","sfpro"))
                }
            }
            safeGet(messages,"textFontSize")?.let{
                if( it is JsonArray )
                {
                    messagesTextFontSizes = it.map { it.asFloat }.toTypedArray()
                }else{
                    messagesTextFontSizes = arrayOf(it.asFloat)
                }
            }
            safeGet(messages,"senderCase")?.asString?.let{
                // Only "alwaysCapitalize" turns capitalisation on. Any other string gives
                // DONT_CAPITALIZE.
                messagesSenderCase = if(it== "doNotCapitalize") TextCase.DONT_CAPITALIZE
                                    else if(it== "alwaysCapitalize") TextCase.ALWAYS_CAPITALIZE
                                    else TextCase.DONT_CAPITALIZE
            }

            safeGet(messages,"nonAttributedTextFontName")?.asString?.let {
                messagesNonAttributedTextFont = it.replace("-","_").lowercase().replace("sanfrancisco","sfpro")
            }
            safeGet(messages,"nonAttributedTextFontSize")?.let {
                messagesNonAttributedTextFontSize = it.asFloat
            }

            safeGet(messages,"nonAttributedTextColor")?.asString?.let {
                messagesNonAttributedTextColor = Color.parseColor(it)
            }

            safeGet(messages,"nonAttributedBackgroundColor")?.asString?.let {
                messagesNonAttributedBackgroundColor = Color.parseColor(it)

            }
            safeGet(messages,"nonAttributedBorderColor")?.asString?.let {
                messagesNonAttributedBorderColor = Color.parseColor(it)
            }

            val separator = safeGet(messages,"separator")?.asJsonObject
            separator?.let{
                safeGet(it,"lineColor")?.asString?.let {
                    separatorLineColor = Color.parseColor(it)
                }

                safeGet(it,"textColor")?.asString?.let {
                    separatorTextColor = Color.parseColor(it)
                }

                safeGet(it,"textFont")?.asString?.let {
                    separatorTextFont = it.replace("-","_").lowercase().replace("sanfrancisco","sfpro")
                }
                safeGet(it,"textBackgroundColor")?.asString?.let {
                    // Unlike the other separator colors, this one goes through parseColor, so
                    // "transparent" in any letter case is also accepted.
                    separatorTextBackgroundColor = parseColor(it)
                }
                safeGet(it,"insets")?.asJsonObject?.let {
                    separatorInsets = parseInsets(it)
                }
                safeGet(it,"textInsets")?.asJsonObject?.let {
                    separatorTextInsets = parseInsets(it)
                }

                safeGet(it,"textCase")?.asString?.let{
                    // Here the default leans the other way: only "doNotCapitalize" turns
                    // capitalisation off, and any other string gives ALWAYS_CAPITALIZE.
                    separatorTextCase = if(it== "doNotCapitalize") TextCase.DONT_CAPITALIZE
                    else if(it== "alwaysCapitalize") TextCase.ALWAYS_CAPITALIZE
                    else TextCase.ALWAYS_CAPITALIZE
                }

            }

        }
    }

    /**
     * Wraps the character index around the palette. With the six default colors, index 7 gives 7 %
     * 6 = 1, the second color.
     */
    fun getCharacterColor( characterIndex:Int ):Int
    {
        val index = characterIndex % messagesCharacterColors.size
        if( index >= messagesCharacterColors.size ) return Color.BLACK
        return messagesCharacterColors[ index ]
    }


    //Cover style sheet
    var coverTitleFont: String = "helveticaultracompressed"
    /**
     * Filled from cover.title.titleView.fontSize.
     */
    var coverTileSize: Float = 31f
    var coverAuthorFont: String = "avenirnextcondensed_medium"
    var coverAuthorSize: Float = 14f


    //General
    var layout: LayoutType = LayoutType.NORMAL
    var backgroundColor:Int = Color.parseColor("#F5F5F5")
    var shouldUseBackgroundImage: Boolean = true
    var tapAnywhereTutorialColor:Int = Color.parseColor("#5B7EFB")
    var tapAnywhereTutorialFont: String = "sfprotext_semibold"
    //Messages
    var messagesAlternateAlignment = true
    var messagesSenderBottomMargin: Float = 5f
    /**
     * Message styling arrays start with one entry and are replaced wholesale by
     * overrideMessageConfiguration, never appended to.
     */
    var messagesBackgroundColors: Array<Int> = arrayOf(Color.WHITE)
    var messagesBorderColor: Int = Color.parseColor("#EFEFEF")
    var messagesBorderWidth: Float = 1f
    var messagesSenderLabelPosition: SenderLabelPosition = SenderLabelPosition.TOP
    var messagesSenderDefaultColor: Int = Color.BLACK
    var messagesSenderFontNames: Array<String> = arrayOf("sfprotext_semibold")
    var messagesSenderFontSizes: Array<Float> = arrayOf( 12f )
    var messagesSenderLetterSpacings : Float = 0.0f
    var messagesSenderCase:TextCase = TextCase.DONT_CAPITALIZE
    /**
     * Palette cycled by getCharacterColor; replaced only by a non-empty characterColors array.
     */
    var messagesCharacterColors:Array<Int> = arrayOf(Color.parseColor("#2ACDB8"),Color.parseColor("#5085FF"),Color.parseColor("#CB4B16"),Color.parseColor("#B58900"),Color.parseColor("#6C71C4"),Color.parseColor("#859900"))
    var messagesTextFontNames: Array<String> = arrayOf("sfprotext_regular")
    var messagesTextFontSizes: Array<Float> = arrayOf(  20f )
    var messagesTextLineHeights: Float = 24f
    var messagesTextLetterSpacings : Float = 0.2f
    var messagesTextColors: Array<Int> = arrayOf(Color.parseColor("#565656"))
    /**
     * Arguments follow parseInsets order, left, top, right, bottom, so only the bottom padding is
     * 9.
     */
    var messagesPadding = Insets(12,12,12,9)
    var shouldUseBorderImages : Boolean = true
    var messagesBubbleImageNames: BubbleImages = BubbleImages()
    var messagesUseDefaultSenderColor: Boolean = false
    var dzumaColorViewWidth : Float = 2.5f
    var dzumaColorViewSpacing : Float = 0f

    //Message non attributed
    var messagesNonAttributedTextFont: String = "sfprotext_semibolditalic"
    var messagesNonAttributedTextColor: Int = Color.parseColor("#565656")
    var messagesNonAttributedTextFontSize: Float = 20f
    var messagesNonAttributedBackgroundColor: Int = Color.WHITE
    var messagesNonAttributedBorderColor: Int = Color.parseColor("#EFEFEF")

    //Separator
    var separatorTextFont: String = "sfprotext_regular"
    var separatorTextColor: Int = Color.BLACK
    var separatorLineColor: Int = Color.parseColor("#FFC8C8C8")
    var separatorTextBackgroundColor: Int = Color.TRANSPARENT
    var separatorTextCase:TextCase = TextCase.ALWAYS_CAPITALIZE
    var separatorInsets:Insets = Insets(10,10,10,10)
    var separatorTextInsets:Insets = Insets(6,6,6,6)

    var endMatterTitleTextColor: Int = Color.parseColor("#FF4A4A4A")
    /**
     * Color int 0 equals Color.TRANSPARENT.
     */
    var endMatterWrittenByTextColor: Int = 0
    var endMatterAuthorTextColor: Int = Color.parseColor("#FF5085FF")
    var endMatterSymbolsColors: Int = 0

    /**
     * Rounds dp times the screen density, e.g. 10 dp at density 2.75 gives 27.5, which rounds to
     * 28.
     */
    private  fun dpToPx(dp: Int,context:Context):Int {
        return Math.round(dp * context.resources.displayMetrics.density)
    }
    /**
     * Adds the keyword "transparent", matched case-insensitively, on top of what Color.parseColor
     * accepts.
     */
    private fun parseColor( color: String ):Int
    {
        if( color.equals("transparent",true) ) return Color.TRANSPARENT
        return Color.parseColor(color);
    }
    /**
     * Opacity is a 0 to 1 fraction scaled to an alpha byte and truncated, e.g. 0.5 gives (0.5 *
     * 255).toInt() = 127. Without an opacity value, the parsed color's own alpha stays.
     */
    private  fun parseColorWithAlpha(colorString:String, opacityJson:com.google.gson.JsonElement?):Int
    {
        var colorInt = Color.parseColor(colorString);
        Log.d("Stylesheet","Color $colorInt");
        if( opacityJson != null )
        {
            val alpha = (opacityJson.asFloat * 255).toInt()
            Log.d("Stylesheet","Color alpha $alpha");
            colorInt = ColorUtils.setAlphaComponent(colorInt,alpha)
            Log.d("Stylesheet","Color new $colorInt");
        }
        return colorInt;
    }
    /**
     * All four sides are required: if safeGet yields null for any key, the !! throws
     * NullPointerException. A partial insets object is never merged with the defaults.
     */
    private fun parseInsets( insets:JsonObject ):Insets
    {
        val left = safeGet(insets,"left")!!.asInt
        val top = safeGet(insets,"top")!!.asInt
        val right = safeGet(insets,"right")!!.asInt
        val bottom = safeGet(insets,"bottom")!!.asInt
        return Insets(left,top,right,bottom)
    }
}
