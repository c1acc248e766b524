package br.com.ralronex.core.metamodel.loader;

import br.com.ralronex.core.metamodel.MetaModel;

/**
 * Creates the MetaModel of a model class.
 */
public final class MetaModelLoader {

    private MetaModelLoader() {
    }

    /**
     * Builds a new MetaModel on every call. Nothing is cached.
     */
    public static MetaModel newMetaModel(Class<?> modelClass) {
        return new MetaModel(modelClass);
    }
}
