import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Before;
import org.junit.Test;

// Needs the MariaDB user jornal/jornal on localhost (see README).
public class PrincipalTest {

    @Before
    public void loadSchema() throws Exception {
        Process mysql = new ProcessBuilder("mysql", "-ujornal", "-pjornal", "-e",
                "drop database if exists jornal;\nsource jornal.sql").inheritIO().start();
        assertEquals(0, mysql.waitFor());
    }

    @Test
    public void consoleSeedsOnceThenRefusesTheRepeat() throws Exception {
        assertEquals("HOST = localhost\nUSER = jornal\nPASSWORD = ********\nBanco de dados atualizado com sucesso!\n",
                run("jornal"));
        assertSeeded();
        assertTrue(run("jornal").contains("Erro ao inserir registros"));
        assertSeeded();
    }

    @Test
    public void wrongPasswordAddsNothing() throws Exception {
        assertTrue(run("errada").contains("Erro ao conectar"));
        assertEquals("0", value("select (select count(*) from usuarios) + (select count(*) from papeis)"
                + " + (select count(*) from usuarios_papeis)"));
    }

    private static void assertSeeded() throws Exception {
        assertEquals("admin 8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918",
                value("select group_concat(login, ' ', senha) from usuarios"));
        assertEquals("Leitor 1000,Jornalista 2000,Editor 3000",
                value("select group_concat(descricao, ' ', nivel order by id) from papeis"));
        assertEquals("1 1,1 2,1 3", value("select group_concat(usuario_id, ' ', papel_id order by papel_id) from usuarios_papeis"));
    }

    // Runs Principal in a JVM of its own, since its failures call System.exit, and returns what it prints.
    private static String run(String password) throws Exception {
        Process principal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "Principal", "localhost", "jornal", password)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        return new String(principal.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String value(String sql) throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:mysql://localhost/jornal", "jornal", "jornal");
             ResultSet rs = con.createStatement().executeQuery(sql)) {
            rs.next();
            return rs.getString(1);
        }
    }
}
