/*
 * Audited JPA entity used by the tests, with one field each for a caption, a custom column name
 * and an enum filtered by its code.
 */
package br.com.ralronex.core.rsql;

import br.com.ralronex.core.enumerable.EnumConverter;
import br.com.ralronex.core.metamodel.Caption;

import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.hibernate.envers.Audited;

/**
 * Test entity.
 */
@Entity
@Audited
@Getter
@Setter
@NoArgsConstructor
@AllArgsConstructor
public class Pessoa {

    @Id
    @GeneratedValue
    private Long id;

    @Caption("Nome")
    private String nome;

    private Integer idade;

    /**
     * Native SQL filters must use data_nascimento, while HQL and criteria filters use nascimento.
     */
    @Column(name = "data_nascimento")
    private LocalDate nascimento;

    private Status status;

    /**
     * Filtered by its code.
     */
    @Getter
    @AllArgsConstructor
    public enum Status implements EnumConverter<Integer> {
        /**
         * Filters give these codes, so status=in=(1,2) selects ATIVO and INATIVO.
         */
        ATIVO(1), INATIVO(2), BLOQUEADO(3);

        private final Integer value;
    }
}
