/*
 * Integration tests for Principal, which fills the MariaDB database jornal with one user, three
 * roles and the links between them. Before each test the schema is rebuilt from jornal.sql with
 * the mysql client. The console tests run Principal in a child JVM with host, user and password
 * arguments. The dialog test answers Principal's JOptionPane prompts inside this JVM. Rows are
 * read back over JDBC and compared.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Before;
import org.junit.Test;

// Needs the MariaDB user jornal/jornal on localhost (see README) and, for the dialog test, a display.
public class PrincipalTest {

    @Before
    public void loadSchema() throws Exception {
        // Dropping the database before sourcing the script gives each test empty tables, so rows
        // from one test never reach the repeat or empty-count checks of another; jornal.sql is
        // resolved from the working directory.
        Process mysql = new ProcessBuilder("mysql", "-ujornal", "-pjornal", "-e",
                "drop database if exists jornal;\nsource jornal.sql").inheritIO().start();
        assertEquals(0, mysql.waitFor());
    }

    @Test
    public void consoleSeedsOnceThenRefusesTheRepeat() throws Exception {
        // The password echo is masked, and here six characters still print as eight asterisks.
        assertEquals("HOST = localhost\nUSER = jornal\nPASSWORD = ********\nBanco de dados atualizado com sucesso!\n",
                run("jornal"));
        assertSeeded();
        // The second run hits rows that already exist; the next assertSeeded shows the failed
        // insert left no duplicates.
        assertTrue(run("jornal").contains("Erro ao inserir registros"));
        assertSeeded();
    }

    @Test
    public void wrongPasswordAddsNothing() throws Exception {
        assertTrue(run("errada").contains("Erro ao conectar"));
        // The summed counts are 0 only when all three tables are empty.
        assertEquals("0", value("select (select count(*) from usuarios) + (select count(*) from papeis)"
                + " + (select count(*) from usuarios_papeis)"));
    }

    @Test
    public void dialogsSeedLocalhost() throws Exception {
        Thread principal = new Thread(() -> Principal.main(new String[0]));
        principal.start();
        for (int i = 0; i < 2; i++) {
            JOptionPane input = showingPane();
            // Setting the pane's value on the event thread closes the dialog as if OK were
            // clicked, so the input value has to be in place first.
            SwingUtilities.invokeAndWait(() -> {
                input.setInputValue("jornal");
                input.setValue(JOptionPane.OK_OPTION);
            });
        }
        JOptionPane done = showingPane();
        assertEquals("Banco de dados atualizado com sucesso!", done.getMessage());
        SwingUtilities.invokeAndWait(() -> done.setValue(JOptionPane.OK_OPTION));
        // The bounded join plus isAlive fails the test instead of hanging if main never returns.
        principal.join(30000);
        assertFalse(principal.isAlive());
        assertSeeded();
    }

    private static void assertSeeded() throws Exception {
        assertEquals("admin 8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918",
                value("select group_concat(login, ' ', senha) from usuarios"));
        assertEquals("Leitor 1000,Jornalista 2000,Editor 3000",
                value("select group_concat(descricao, ' ', nivel order by id) from papeis"));
        // User 1 must be linked to roles 1, 2 and 3.
        assertEquals("1 1,1 2,1 3", value("select group_concat(usuario_id, ' ', papel_id order by papel_id) from usuarios_papeis"));
    }

    // Runs Principal in a JVM of its own, since its failures call System.exit, and returns what it prints.
    private static String run(String password) throws Exception {
        Process principal = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "Principal", "localhost", "jornal", password)
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // readAllBytes blocks until the child closes stdout; stderr is inherited, so only stdout
        // is compared.
        return new String(principal.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static String value(String sql) throws Exception {
        try (Connection con = DriverManager.getConnection("jdbc:mysql://localhost/jornal", "jornal", "jornal");
             ResultSet rs = con.createStatement().executeQuery(sql)) {
            // The result of next is not checked, so the query must give a row, as these aggregate
            // queries do.
            rs.next();
            return rs.getString(1);
        }
    }

    /**
     * Polls every 100 ms, up to 300 times (about 30 s), for a visible JDialog whose first content
     * component is taken to be its JOptionPane.
     */
    private static JOptionPane showingPane() throws Exception {
        for (int i = 0; i < 300; i++) {
            for (Window window : Window.getWindows())
                if (window instanceof JDialog && window.isShowing())
                    return (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog showed");
    }
}
