package com.valrevio.dimension.util;

import java.util.Locale;

/**
 * This file contains the mapping of subtitle character codings for languages which
 * represent different accents/scripts of a given language. most languages have only one
 * script type registered.
 *
 * Translation codes: 639-2/T -- terminology code, has as its name an English or French term, as applicable, describing the language
 * 639-2/B -- bibliographic code, is based on an English or French term derived from the original script of each language.
 *
 * Ex: French terminology is 'fra' and bibliographic is 'fre'
 *
 */
public class LanguageCodes {

    /**
     * Maps ISO 639-2/B codes to 639-2/T codes, e.g. "ger" gives "deu". Besides the standard pairs,
     * "pob" maps to "por" and "scc" maps to "srp". A null argument throws NullPointerException.
     */
    public static String toTerminologyCode(String bibliographicCode){
        // The first match wins. Any other code, including "all" and codes that are already in
        // terminology form, falls through to the final else unchanged.
        if(bibliographicCode.equals("fre"))
            return "fra";
        else if (bibliographicCode.equals("ger"))
            return "deu";
        else if (bibliographicCode.equals("chi"))
            return "zho";
        else if (bibliographicCode.equals("cze"))
            return "ces";
        else if (bibliographicCode.equals("per"))
            return "fas";
        else if (bibliographicCode.equals("dut"))
            return "nld";
        else if (bibliographicCode.equals("rum"))
            return "ron";
        else if (bibliographicCode.equals("slo"))
            return "slk";
        else if (bibliographicCode.equals("scc"))
            return "srp";
        else if (bibliographicCode.equals("pob"))
            return "por";
        else if (bibliographicCode.equals("mac"))
            return "mkd";
        else if (bibliographicCode.equals("alb"))
            return "sqi";
        else if (bibliographicCode.equals("arm"))
            return "hye";//Armenian
        else if (bibliographicCode.equals("baq"))
        	return "eus";//Basque
        else if (bibliographicCode.equals("tib"))
            return "bod";//Tibetan
        else if (bibliographicCode.equals("bur"))
            return "mya";//Burmese
        else if (bibliographicCode.equals("wel"))
            return "cym";//Welsh
        else if (bibliographicCode.equals("per"))
            return "fas";//Persian
        else if (bibliographicCode.equals("geo"))
       		return "kat";//Georgian
        else if (bibliographicCode.equals("ice"))
            return "isl";//Icelandic
        else if (bibliographicCode.equals("mao"))
            return "mri";//Maori
        else if (bibliographicCode.equals("may"))
            return "msa";//Malay
        else
            return bibliographicCode;
    }

    /**
     * The inverse of toTerminologyCode. "system" is first resolved through the default locale's
     * ISO3 language: a German locale gives "deu" and then "ger". "por" maps to "pob", so "por"
     * survives a round trip through both methods. Unknown codes, including "all", come back
     * unchanged, and a null argument throws NullPointerException.
     */
    public static String toBibliographicCode(String terminologyCode){
        if(terminologyCode.equals("system")) return toBibliographicCode(Locale.getDefault().getISO3Language());
        else if(terminologyCode.equals("fra")) return "fre";
        else if (terminologyCode.equals("deu")) return "ger";
        else if (terminologyCode.equals("zho")) return "chi";
        else if (terminologyCode.equals("ces")) return "cze";
        else if (terminologyCode.equals("fas")) return "per";
        else if (terminologyCode.equals("nld")) return "dut";
        else if (terminologyCode.equals("ron")) return "rum";
        else if (terminologyCode.equals("slk")) return "slo";
        else if (terminologyCode.equals("srp")) return "scc";
        else if (terminologyCode.equals("por")) return "pob";
        else if (terminologyCode.equals("mkd")) return "mac";
        else if (terminologyCode.equals("sqi")) return "alb";
        else if (terminologyCode.equals("hye")) return "arm";//Armenian
        else if (terminologyCode.equals("eus")) return "baq";//Basque
        else if (terminologyCode.equals("bod")) return "tib";//Tibetan
        else if (terminologyCode.equals("mya")) return "bur";//Burmese
        else if (terminologyCode.equals("cym")) return "wel";//Welsh
        else if (terminologyCode.equals("fas")) return "per";//Persian
        else if (terminologyCode.equals("kat")) return "geo";//Georgian
        else if (terminologyCode.equals("isl")) return "ice";//Icelandic
        else if (terminologyCode.equals("mri")) return "mao";//Maori
        else if (terminologyCode.equals("msa")) return "may";//Malay
        else
            return terminologyCode;
    }

}
