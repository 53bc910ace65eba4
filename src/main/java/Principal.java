/*
 * Seeds the MySQL database "jornal" with an administrator user, three roles (Leitor, Jornalista,
 * Editor) and links giving that user all three roles. With exactly three arguments it runs on the
 * console, taking host, user and password from them. Otherwise it asks for user and password in
 * Swing dialogs and connects to localhost. The inserts run as one batch in a single transaction,
 * and each failure is reported in the chosen mode before the process exits with status 1.
 */
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.swing.JOptionPane;

public class Principal {

    public static void main(String[] args) {
        String url = "", user = "", passwd = "";
        // Chooses dialogs or console output for every later message, and is cleared only in the
        // three-argument branch.
        boolean isGui = true;

        if (args.length == 3){
            isGui = false;
            user = args[1];
            passwd = args[2];
            url = new StringBuffer("jdbc:mysql://").append(args[0]).append("/jornal").toString();

            // Shows a fixed mask instead of the real password.
            System.out.println(new StringBuffer("HOST = ").append(args[0]).append("\n")
                                .append("USER = ").append(user).append("\n")
                                .append("PASSWORD = ").append("********").toString());
        }
        else{
            url = "jdbc:mysql://localhost/jornal";
            // A cancelled dialog returns null, which is passed on to getConnection unchanged.
            user = JOptionPane.showInputDialog("Digite o usuário do banco de dados: ");
            passwd = JOptionPane.showInputDialog("Digite a senha do banco de dados: ");
        }

        Connection con = null;
        try {
            con = DriverManager.getConnection(url, user, passwd);
        } catch (SQLException e) {
            if (isGui)
                JOptionPane.showMessageDialog(null, "Erro ao conectar: Verifique banco de dados/usuário/senha/, e tente novamente.",
                                            "ERRO DE CONEXÃO",
                                            JOptionPane.ERROR_MESSAGE);
            else
                System.out.println("Erro ao conectar: Verifique banco de dados/usuário/senha/, e tente novamente.");
            // Exiting here means con is non-null from this point on.
            System.exit(1);
        }

        //SQL Inserts:
        PreparedStatement ps = null;
        try {
            // Turns auto-commit off, so nothing is committed unless executeBatch completes.
            con.setAutoCommit(false);
            ps = con.prepareStatement("");
            ps.addBatch("insert into usuarios (nome, email, login, senha) values ('Administrador do Sistema', 'admin@site.example', 'admin', '8c6976e5b5410415bde908bd4dee15dfb167a9c873fc4bb8a81f6f2ab448a918')");
            ps.addBatch("insert into papeis (descricao, nivel) values ('Leitor', 1000)");
            ps.addBatch("insert into papeis (descricao, nivel) values ('Jornalista', 2000)");
            ps.addBatch("insert into papeis (descricao, nivel) values ('Editor', 3000)");
            // These literal ids assume the rows above received ids 1 to 3, so these links must
            // stay after those inserts.
            ps.addBatch("insert into usuarios_papeis values(1,1)");
            ps.addBatch("insert into usuarios_papeis values(1,2)");
            ps.addBatch("insert into usuarios_papeis values(1,3)");
            ps.executeBatch();
            con.commit();
        } catch (SQLException e) {
            if (isGui)
            JOptionPane.showMessageDialog(null, "Erro ao inserir registros: Verifique se os dados já existem, e tente novamente.",
                    "ERRO DE EXECUÇÃO SQL",
                    JOptionPane.ERROR_MESSAGE);
            else
                System.out.println("Erro ao inserir registros: Verifique se os dados já existem, e tente novamente.");
            System.exit(1);
        } finally {
            // The statement is closed before its connection, and a failed close ends the process
            // with status 0.
            if (ps != null) {
                try {
                    ps.close();
                } catch (SQLException e) {
                    System.exit(0);
                }
            }
            if (con != null) {
                try {
                    con.close();
                } catch (SQLException e) {
                    System.exit(0);
                }
            }
        }
        // Reached only after the commit has succeeded.
        if (isGui)
            JOptionPane.showMessageDialog(null, "Banco de dados atualizado com sucesso!",
                    "ATUALIZAÇÃO COMPLETA",
                    JOptionPane.INFORMATION_MESSAGE);
        else
            System.out.println("Banco de dados atualizado com sucesso!");
    }

}
