/*
 * Exercises the RSQL helpers end to end against one persisted data set: criteria specifications
 * and queries, accent-insensitive matching, descriptions, SQL and HQL rendering, Envers audit
 * queries, and extracting, removing and parsing arguments. Setup runs once, and every test shares
 * its entity manager and rows. Age results are sorted by a helper, so they do not depend on row
 * order.
 */
package br.com.ralronex.core.rsql;

import br.com.ralronex.core.rsql.Pessoa.Status;
import br.com.ralronex.core.rsql.extractor.AttributeGetterResult;
import br.com.ralronex.core.rsql.sql.SqlWhere;

import com.github.tennaito.rsql.misc.SimpleMapper;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;
import javax.persistence.Persistence;
import javax.persistence.Query;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

import org.hibernate.envers.DefaultRevisionEntity;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.data.jpa.domain.Specification;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RsqlUtilsTest {

    private static EntityManager em;

    @BeforeAll
    static void setUp() throws InterruptedException {
        em = Persistence.createEntityManagerFactory("test").createEntityManager();
        // Persists four people aged 30, 17, 10 and 50. Ana is kept so she can be renamed Bia
        // later, which gives the audit log four insert revisions and one update.
        Pessoa ana = new Pessoa(null, "Ana", 50, LocalDate.of(1970, 1, 1), Status.BLOQUEADO);
        em.getTransaction().begin();
        em.persist(new Pessoa(null, "João", 30, LocalDate.of(1990, 1, 1), Status.ATIVO));
        em.persist(new Pessoa(null, "Maria", 17, LocalDate.of(2005, 1, 1), Status.INATIVO));
        em.persist(new Pessoa(null, "João", 10, LocalDate.of(2012, 1, 1), Status.BLOQUEADO));
        em.persist(ana);
        em.getTransaction().commit();
        // Spaces the rename's revision timestamp from the inserts', so timestamp=ge= on that
        // timestamp matches only the Bia revision.
        Thread.sleep(20);
        em.getTransaction().begin();
        ana.setNome("Bia");
        em.getTransaction().commit();
    }

    /**
     * Sorting makes assertions independent of database row order.
     */
    private static List<Integer> ages(List<?> pessoas) {
        return pessoas.stream().map(p -> ((Pessoa) p).getIdade()).sorted().collect(Collectors.toList());
    }

    private static List<Integer> spec(Specification<Pessoa> spec) {
        CriteriaBuilder cb = em.getCriteriaBuilder();
        CriteriaQuery<Pessoa> query = cb.createQuery(Pessoa.class);
        Root<Pessoa> root = query.from(Pessoa.class);
        return ages(em.createQuery(query.where(spec.toPredicate(root, query, cb))).getResultList());
    }

    private static List<Integer> query(String filter) {
        return ages(em.createQuery(RsqlUtils.createQueryFrom(em, Pessoa.class, filter)).getResultList());
    }

    private static List<String> audit(String filter) {
        // Each row holds the entity state first and the revision entity second.
        List<Object[]> rows = RsqlUtils.transformToAuditQuery(em, filter, Pessoa.class, DefaultRevisionEntity.class).getResultList();
        return rows.stream().map(row -> ((Pessoa) row[0]).getNome()).collect(Collectors.toList());
    }

    @Test
    void createSpecFrom() {
        // João aged 30 is the only João over 18. The filter in=(1,2) matches Status codes ATIVO
        // and INATIVO, and a null filter selects all four.
        assertEquals(List.of(30), spec(RsqlUtils.createSpecFrom(em, "nome==João;idade=gt=18")));
        assertEquals(List.of(17, 30), spec(RsqlUtils.createSpecFrom(em, "status=in=(1,2)")));
        assertEquals(List.of(30, 50), spec(RsqlUtils.createSpecFrom(em, "nascimento=lt=2000-01-01")));
        assertEquals(List.of(10, 17, 30, 50), spec(RsqlUtils.createSpecFrom(em, null)));
        SimpleMapper mapper = new SimpleMapper();
        mapper.addMapping(Pessoa.class, Map.of("name", "nome"));
        // The mapper renames the selector name to nome before lookup, so both Joãos match.
        assertEquals(List.of(10, 30), spec(RsqlUtils.createSpecFrom(em, "name==João", Optional.of(mapper))));
    }

    @Test
    void createQueryFrom() {
        assertEquals(List.of(30), query("nome==João;idade=gt=18"));
    }

    @Test
    void removeAccent() {
        // Joao matches João because both sides lose their accents, and *oa* becomes a LIKE on the
        // translated column.
        assertEquals(List.of(10, 30), spec(RsqlUtils.createSpecFrom(em, "nome=acc=Joao")));
        assertEquals(List.of(10, 30), query("nome=acc=*oa*"));
    }

    @Test
    void description() {
        // Comparisons are quoted and joined by e. nome shows its caption Nome, while idade has no
        // caption and shows its field name.
        assertEquals("(\"Nome igual João\" e \"idade maior 18\")",
                RsqlDescriptionVisitor.parse(Optional.of("nome==João;idade=gt=18"), Pessoa.class));
        assertEquals("\"Nome é nulo\"", RsqlDescriptionVisitor.parse(Optional.of("nome==null"), Pessoa.class));
        assertEquals("", RsqlDescriptionVisitor.parse(Optional.empty(), Pessoa.class));
        assertThrows(IllegalArgumentException.class, () -> RsqlDescriptionVisitor.parse(Optional.of("foo==1"), Pessoa.class));
    }

    @Test
    void transformToSql() {
        SqlWhere hql = RsqlUtils.transformToSql("nome==João;idade=gt=18", Pessoa.class, "p", true);
        assertEquals("(p.nome = :p1 AND p.idade > :p2)", hql.getSql());
        // The HQL keeps the selectors and the alias, and 18 is bound as an Integer, matching the
        // type of idade.
        assertEquals(Map.of("p1", "João", "p2", 18), hql.getParameters());
        Query query = em.createQuery("select p from Pessoa p where " + hql.getSql());
        hql.getParameters().forEach(query::setParameter);
        assertEquals(List.of(30), ages(query.getResultList()));

        SqlWhere sql = RsqlUtils.transformToSql("nascimento=lt=2000-01-01", Pessoa.class);
        // The SQL form uses the column name and no alias, so it runs as a native query.
        assertEquals("data_nascimento < :p1", sql.getSql());
        Query nativeQuery = em.createNativeQuery("select * from Pessoa where " + sql.getSql(), Pessoa.class);
        sql.getParameters().forEach(nativeQuery::setParameter);
        assertEquals(List.of(30, 50), ages(nativeQuery.getResultList()));
    }

    @Test
    void sqlOperators() {
        SqlWhere where = RsqlUtils.transformToSql("nome==Jo*,nome!=null,status=out=(1,2)", Pessoa.class, "", true);
        assertEquals("(nome LIKE :p1 OR nome IS NOT NULL OR status NOT IN (:p2))", where.getSql());
        // The null comparison takes no parameter, so the out list is p2, parsed into Status
        // constants.
        assertEquals(Map.of("p1", "Jo%", "p2", List.of(Status.ATIVO, Status.INATIVO)), where.getParameters());
    }

    @Test
    void transformToAuditQuery() {
        List<Object[]> rows = RsqlUtils.transformToAuditQuery(em, "", Pessoa.class, DefaultRevisionEntity.class).getResultList();
        // An empty filter returns every revision: the four inserts plus the rename.
        assertEquals(5, rows.size());
        long renamed = rows.stream().filter(row -> "Bia".equals(((Pessoa) row[0]).getNome()))
                .map(row -> ((DefaultRevisionEntity) row[1]).getTimestamp()).findFirst().orElseThrow();
        // Ana's name exists only in her insert revision; the later revision holds Bia.
        assertEquals(List.of("Ana"), audit("nome==Ana"));
        // timestamp is not a Pessoa field, so it resolves against the revision entity.
        assertEquals(List.of("Bia"), audit("timestamp=ge=" + renamed));
        assertThrows(IllegalArgumentException.class, () -> audit("foo==1"));
    }

    @Test
    void getFieldValues() {
        // Results keep tree order and skip idade, and a blank filter yields an empty list.
        assertEquals(List.of(new AttributeGetterResult("nome", "==", List.of("João")),
                        new AttributeGetterResult("nome", "=in=", List.of("Ana", "Bia"))),
                RsqlUtils.getFieldValues("nome==João,(idade=gt=18;nome=in=(Ana,Bia))", "nome"));
        assertEquals(List.of(), RsqlUtils.getFieldValues(" ", "nome"));
    }

    @Test
    void removeField() {
        // The remaining comparison comes back with its argument quoted, and removing every
        // comparison yields an empty string.
        assertEquals("idade=gt='18'", RsqlUtils.removeField("nome==João;idade=gt=18", "nome"));
        assertEquals("idade=gt='18'", RsqlUtils.removeField("(nome==João,nome==Ana);idade=gt=18", "nome"));
        assertEquals("", RsqlUtils.removeField("nome==João", "nome"));
    }

    @Test
    void argumentParser() {
        RsqlEloArgumentParser parser = new RsqlEloArgumentParser();
        // BigDecimal keeps the scale of 1.50, since equals compares scale too.
        assertEquals(new BigDecimal("1.50"), parser.parse("1.50", BigDecimal.class));
        assertEquals(LocalDate.of(2020, 1, 31), parser.parse("2020-01-31", LocalDate.class));
        assertEquals(LocalDateTime.of(2020, 1, 31, 10, 15), parser.parse("2020-01-31T10:15", LocalDateTime.class));
        UUID uuid = UUID.randomUUID();
        assertEquals(uuid, parser.parse(uuid.toString(), UUID.class));
        // Enums are parsed by code, so 2 gives INATIVO and the unknown code 9 throws.
        assertEquals(Status.INATIVO, parser.parse("2", Status.class));
        assertThrows(IllegalArgumentException.class, () -> parser.parse("9", Status.class));
        // The word null, in lower or upper case, parses to null whatever the target type.
        assertNull(parser.parse("null", Integer.class));
        assertNull(parser.parse("NULL", String.class));
    }
}
