/*
 * Run as a standalone program to write ormlite_config.txt, the ORMLite table configuration for
 * every class listed below.
 */
package com.galmelia.data;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

/**
 * Generates the ORMLite config file used to cache reflection based lookups.
 */
public class DatabaseConfigUtil extends OrmLiteConfigUtil {
    /**
     * Each persisted entity class must appear here, or the generated file holds no configuration
     * for its table.
     */
    private static final Class<?>[] classes = new Class<?>[] {
            BreedingMethod.class, DataC.class, DataD.class, DataI.class, DataN.class, DataT.class, Field.class,
            Image.class, Observation.class, Plot.class, ScaleCon.class, ScaleDis.class, Variate.class
    };

    public static void main(String[] args) throws Exception {
        writeConfigFile("ormlite_config.txt", classes);
    }
}
