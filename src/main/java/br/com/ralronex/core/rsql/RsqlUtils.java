/*
 * Static entry points that parse an RSQL string and hand the tree to a visitor for a given target.
 * The targets are a Spring Data specification, a JPA criteria query, an SQL or HQL where clause, a
 * Hibernate Envers audit query, the values given to one field, and the filter with one field
 * removed. Only the specification and criteria query paths register the custom operators; the
 * others use the parser's defaults. Each method handles empty input in its own way.
 */
package br.com.ralronex.core.rsql;

import br.com.ralronex.core.metamodel.loader.MetaModelLoader;
import br.com.ralronex.core.rsql.audit.AuditQueryRsqlVisitor;
import br.com.ralronex.core.rsql.extractor.AttributeGetterResult;
import br.com.ralronex.core.rsql.extractor.RsqlGetterVisitor;
import br.com.ralronex.core.rsql.extractor.RsqlRemoverVisitor;
import br.com.ralronex.core.rsql.sql.SqlRsqlVisitor;
import br.com.ralronex.core.rsql.sql.SqlWhere;

import com.github.tennaito.rsql.misc.Mapper;

import cz.jirutka.rsql.parser.RSQLParser;
import cz.jirutka.rsql.parser.ast.ComparisonOperator;
import cz.jirutka.rsql.parser.ast.Node;
import cz.jirutka.rsql.parser.ast.RSQLOperators;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.criteria.CriteriaQuery;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.hibernate.envers.query.AuditQuery;
import org.hibernate.query.criteria.internal.CriteriaBuilderImpl;
import org.hibernate.query.criteria.internal.predicate.BooleanStaticAssertionPredicate;
import org.springframework.beans.BeanUtils;
import org.springframework.data.jpa.domain.Specification;

public final class RsqlUtils {

    private RsqlUtils() {
    }

    /**
     * The class argument is ignored, because the specification takes its entity class from the
     * query root.
     */
    @Deprecated
    public static <T> Specification<T> createSpecFrom(EntityManager em, Class<T> clazz, String rsqlFilter) {
        return createSpecFrom(em, rsqlFilter, Optional.empty());
    }

    @Deprecated
    public static <T> Specification<T> createSpecFrom(EntityManager em, Class<T> clazz, String rsqlFilter, Optional<Mapper> rsqlMapper) {
        return createSpecFrom(em, rsqlFilter, rsqlMapper);
    }

    public static <T> Specification<T> createSpecFrom(EntityManager em, String rsqlFilter) {
        return createSpecFrom(em, rsqlFilter, Optional.empty());
    }

    public static <T> Specification<T> createSpecFrom(EntityManager em, String rsqlFilter, Optional<Mapper> rsqlMapper) {
        // A null or empty filter gives a specification that matches every row, while a blank one
        // still goes to RsqlSpecification.
        if (!StringUtils.isEmpty(rsqlFilter)) {
            return new RsqlSpecification<>(em, rsqlFilter, rsqlMapper);
        }

        // The intersection cast makes the lambda serializable. The always-true predicate is
        // Hibernate's own, so the builder must be Hibernate's CriteriaBuilderImpl.
        return (Specification<T> & Serializable) (root, criteria, criteriaBuilder) ->
                new BooleanStaticAssertionPredicate((CriteriaBuilderImpl) criteriaBuilder, true);
    }

    public static <T> CriteriaQuery<T> createQueryFrom(EntityManager em, Class<T> clazz, String rsqlFilter) {
        // The entity is instantiated through its constructor so it can be passed as the visitor's
        // varargs.
        RsqlJpaCriteriaQueryVisitor<T> visitor =
                new RsqlJpaCriteriaQueryVisitor<>(BeanUtils.instantiateClass(clazz));
        visitor.getBuilderTools().setArgumentParser(new RsqlEloArgumentParser());
        visitor.getBuilderTools().setPredicateBuilder(new RsqlPredicateBuilder());

        Set<ComparisonOperator> operators = RSQLOperators.defaultOperators();
        operators.addAll(RSQLCustomOperators.operators());

        Node rootNode = new RSQLParser(operators).parse(rsqlFilter);

        return rootNode.accept(visitor, em);
    }

    public static SqlWhere transformToSql(String rsqlFilter, Class<?> clazz) {
        // Defaults to no root alias and to plain SQL rather than HQL.
        return transformToSql(rsqlFilter, clazz, "", false);
    }

    public static SqlWhere transformToSql(String rsqlFilter, Class<?> clazz, String rootAlias, boolean isHql) {
        Node rootNode = new RSQLParser().parse(rsqlFilter);

        return rootNode.accept(new SqlRsqlVisitor(isHql, new RsqlEloArgumentParser(), MetaModelLoader.newMetaModel(clazz), rootAlias));
    }

    public static AuditQuery transformToAuditQuery(EntityManager em, String rsqlFilter, Class<?> clazz, Class<?> clazzRevision) {
        AuditReader reader = AuditReaderFactory.get(em);
        // Envers returns every revision, including deletions, and each row holds the entity, the
        // revision entity and the revision type rather than the entity alone.
        AuditQuery auditQuery = reader.createQuery().forRevisionsOfEntity(clazz, false, true);

        // A null or empty filter returns the revision query without criteria.
        if (Optional.ofNullable(rsqlFilter).orElse("").isEmpty()) {
            return auditQuery;
        }

        Node rootNode = new RSQLParser().parse(rsqlFilter);

        return rootNode.accept(new AuditQueryRsqlVisitor(auditQuery, new RsqlEloArgumentParser(), MetaModelLoader.newMetaModel(clazz), MetaModelLoader.newMetaModel(clazzRevision)));
    }

    public static List<AttributeGetterResult> getFieldValues(String query, String field) {
        // A null or blank query gives an empty mutable list instead of parsing.
        if (StringUtils.isBlank(query)) {
            return new ArrayList<>();
        }
        Node rootNode = new RSQLParser().parse(query);

        return rootNode.accept(new RsqlGetterVisitor(), field);
    }

    public static String removeField(String query, String field){
        if (StringUtils.isBlank(query)) {
            return "";
        }
        Node originalRoot = new RSQLParser().parse(query);

        Node changedRoot = originalRoot.accept(new RsqlRemoverVisitor(), field);
        // A null tree from the visitor becomes an empty string, and any other tree is turned back
        // into text through toString.
        return Optional.ofNullable(changedRoot).map(Object::toString).orElse("");
    }

}
